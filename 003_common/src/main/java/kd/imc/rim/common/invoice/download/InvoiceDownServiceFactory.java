/*
 * Picks a concrete apply or download service for a tax number by first resolving its deduction
 * type code with DeductionConstant.getDkType, and, for downloads, also by the download type. Every
 * call builds a new instance. newInstanceForApply always returns a service, while init-apply and
 * download lookups return null for unsupported combinations. InvoiceDownHelper.downInvoice turns
 * that null into a 0203 error result.
 */
package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.AisinoHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.AisinoInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.AisinoInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.BwHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.HolytaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputInvoiceInitApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputInvoiceInitDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInvoiceFileDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.TaxperiodInvoiceDownServiceImpl;

public class InvoiceDownServiceFactory {

    /**
     * 生成申请接口实例
     * @param taxNo
     * @return
     */
    public static InputOutInvoiceApplyService newInstanceForApply(String taxNo) {
        // Codes "1" and "4" share one implementation. Any other code, including null, gets the
        // same implementation as "2".
        String type = DeductionConstant.getDkType(taxNo);
        if ("2".equals(type)) {
            return new HolytaxInputOutInvoiceApplyServiceImpl();
        } else if ("3".equals(type)) {
            return new AisinoInputOutInvoiceApplyServiceImpl();
        } else if ("1".equals(type) || "4".equals(type)) {
            return new NewEtaxInputOutInvoiceApplyServiceImpl();
        } else if ("5".equals(type)) {
            return new LqInputOutInvoiceApplyServiceImpl();
        } else {
            return new HolytaxInputOutInvoiceApplyServiceImpl();
        }
    }
    
    /**
     * 生成申请初始化接口实例
     * @param taxNo
     * @return
     */
    public static InputOutInvoiceApplyService newInstanceForInitApply(String taxNo) {
        String dkType = DeductionConstant.getDkType(taxNo);
        // Only deduction type "5" has an init-apply service, and every other type gets null.
        if ("5".equals(dkType)) {
            return new LqInputInvoiceInitApplyServiceImpl();
        }
        return null;
    }
    
    /**
     *  生成下载接口实例
     * @param downType 下载类型 taxperiod-税期下载  head-结果下载  input_init_down-进项初始化下载  invoice_file_down-发票文件下载
     * @param taxNo 税号
     * @return
     */
    public static InvoiceDownService newInstanceForDown(String downType, String taxNo) {
        String dkType = DeductionConstant.getDkType(taxNo);
        // The constants are on the left of equals, so a null downType is safe and falls into the
        // final else branch for generic in/out download.
        if (InvoiceDownloadConstant.DOWN_TYPE_HEAD.equals(downType)) {
            // 结果下载
            if ("2".equals(dkType)) {
                // Head download supports deduction types "2", "3", "5" and "6", and types "1" and
                // "4" reach the null at the end.
                return new HeaderInvoiceDownServiceImpl();
            } else if ("3".equals(dkType)) {
                return new AisinoHeaderInvoiceDownServiceImpl();
            } else if ("5".equals(dkType)) {
                return new LqHeaderInvoiceDownServiceImpl();
            } else if ("6".equals(dkType)) {
                return new BwHeaderInvoiceDownServiceImpl();
            }
        } else if (InvoiceDownloadConstant.DOWN_TYPE_TAXPERIOD.equals(downType)) {
            // 税期下载
            if ("1".equals(dkType)) {
                // Tax-period download supports types "1", "2" and "4" only.
                return new ShuipanNewTaxperiodInvoiceDownServiceImpl();
            } else if ("2".equals(dkType)) {
                return new TaxperiodInvoiceDownServiceImpl();

            } else if ("4".equals(dkType)) {
                return new NewEtaxTaxperiodInvoiceDownServiceImpl();
            }
        } else if (InvoiceDownloadConstant.DOWN_TYPE_INPUT_INIT.equals(downType)) {
            // 进项初始化下载
            if ("5".equals(dkType)) {
                // Input-init download exists only for type "5", matching newInstanceForInitApply.
                return new LqInputInvoiceInitDownServiceImpl();
            }
        } else if (InvoiceDownloadConstant.DOWN_TYPE_INVOICE_FILE_DOWN.equals(downType)) {
            // 发票文件下载
            if ("4".equals(dkType)) {
                // Invoice-file download exists only for type "4".
                return new NewEtaxInvoiceFileDownServiceImpl();
            }
        } else {
            // 发票下载
            if ("1".equals(dkType)) {
                // Generic download supports types "1" to "5". Type "6" gets null here even though
                // it has a head-download implementation.
                return new ShuipanNewInOutInvoiceDownServiceImpl();
            } else if ("2".equals(dkType)) {
                return new InOutputInvoiceDownServiceImpl();
            } else if ("3".equals(dkType)) {
                return new AisinoInOutInvoiceDownServiceImpl();
            } else if ("4".equals(dkType)) {
                return new NewEtaxInOutInvoiceDownServiceImpl();
            } else if ("5".equals(dkType)) {
                return new LqInOutInvoiceDownServiceImpl();
            }
        }
        // This is reached by any unsupported pair, for example input-init download with type "4",
        // or by an unknown deduction type.
        return null;
    }
}
