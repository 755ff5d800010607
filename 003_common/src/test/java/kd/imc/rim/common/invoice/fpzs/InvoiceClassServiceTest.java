package kd.imc.rim.common.invoice.fpzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.StandInStore;

/** A user's invoice tags: list, add, rename, delete; a duplicate name. */
public class InvoiceClassServiceTest {

    private final InvoiceClassService service = InvoiceClassService.getInstance();

    @Before
    public void setUp() {
        StandInStore.clear();
        StandInStore.load(InvoiceClassService.CLASS_ENTITY, JSON.parseArray("[{id:10,class_name:'其他',class_type:'2',"
                + "class_user:0,class_isedit:'0'},{id:11,class_name:'餐饮',class_type:'2',class_user:0,class_isedit:'0'}]"));
    }

    @Test
    public void tagsOfAUser() {
        service.addInvoiceClass("打车", 1L);
        long id = service.getCustomClassList(1L).getJSONObject(0).getLongValue("class_id");
        StandInStore.load("rim_invoice", JSON.parseArray("[{rim_user:1,invoice_class:" + id + "},{rim_user:1,invoice_class:"
                + id + "},{rim_user:1,invoice_class:11}]"));
        assertEquals("[打车, 餐饮]", names(service.getCommonClassList(1L)));

        // a name is taken by the user's own tag or a default one, not by itself nor another user's
        assertNotNull(service.getClassInfoJson("打车", 1L, null));
        assertNotNull(service.getClassInfoJson("其他", 1L, null));
        assertNull(service.getClassInfoJson("打车", 1L, id));
        assertNull(service.getClassInfoJson("打车", 2L, null));

        service.updateInvoiceClass("出租车", id, 1L);
        AbstractFormPlugin page = new AbstractFormPlugin() { };
        service.initCheck(page, service.getCustomClassList(1L), service.getCheckList(page, "custom"), "3");
        assertEquals(id, page.getModel().getEntryEntity("entity").get(0).getLong("classid"));
        assertEquals("check_custom_1", page.getModel().getEntryEntity("entity").get(0).getString("check_key"));

        service.delInvoiceClass(id, 1L);
        assertEquals(0, service.getCustomClassList(1L).size());
        assertEquals("[其他, 餐饮]", names(service.getCommonClassList(1L)));
        assertEquals("[其他, 餐饮]", names(service.getDefaultClassList(1L)));
    }

    private static String names(com.alibaba.fastjson.JSONArray list) {
        return list.stream().map(o -> ((com.alibaba.fastjson.JSONObject) o).getString("class_name")).toList().toString();
    }
}
