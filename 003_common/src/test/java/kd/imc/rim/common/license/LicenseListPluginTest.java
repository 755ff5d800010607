/*
 * Checks that LicenseListPlugin.preOpenForm cancels the list's opening when the licence check
 * refuses. The cancel message starts with the name of ErrorType.NO_ACCESS, and the same text is
 * the first event the view records.
 */
package kd.imc.rim.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.imc.rim.common.constant.ErrorType;
import standin.cloud.TaxCloudServer;

/** The licence check refuses: the list does not open and the view says why. */
public class LicenseListPluginTest {

    @Test
    public void theListDoesNotOpen() {
        TaxCloudServer.start();
        LicenseListPlugin plugin = new LicenseListPlugin();
        StandInFormView view = new StandInFormView();
        plugin.setView(view);
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(new FormShowParameter());
        plugin.preOpenForm(open);
        assertTrue(open.isCancel());
        assertTrue(open.getCancelMessage().startsWith(ErrorType.NO_ACCESS.getName()));
        // The message shown on the view is exactly the cancel message.
        assertEquals(open.getCancelMessage(), view.events().get(0).getString("text"));
    }
}
