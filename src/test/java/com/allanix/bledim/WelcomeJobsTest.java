/*
 * Runs the app and checks the welcome and main screens. btn_go opens MainActivity only after
 * rb_check has been clicked, and a later launch goes straight on to MainActivity. The two policy
 * links on both screens open the PDF screen with the right asset, a title matching the link, and
 * one page.
 */
package com.allanix.bledim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WelcomeJobsTest extends AppDriver {

    @Test
    public void agreementIsAskedOnceThenMainOpensStraightAway() throws Exception {
        Activity welcome = launchApp();
        assertTrue(welcome instanceof WelcomeActivity);
        click(welcome, R.id.btn_go);
        assertEquals(app().getString(R.string.privacy_hint), ShadowToast.getTextOfLatestToast());
        // Without rb_check clicked, btn_go only shows the privacy_hint toast and starts no
        // activity.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        click(welcome, R.id.rb_check);
        click(welcome, R.id.btn_go);
        assertTrue(follow(welcome) instanceof MainActivity);
        assertTrue(welcome.isFinishing());

        // A second launch after agreeing finishes the welcome activity at once and moves on to
        // MainActivity, so the agreement holds across launches.
        Activity again = launchApp();
        assertTrue(again.isFinishing());
        assertTrue(follow(again) instanceof MainActivity);
    }

    @Test
    public void policyLinksOpenTheirDocumentsFromBothScreens() throws Exception {
        Activity welcome = launchApp();
        assertDocument(welcome, R.id.tv_privacy, "rgb.pdf");
        assertDocument(welcome, R.id.tv_user_protocol, "rgbg.pdf");
        MainActivity main = openMain();
        assertDocument(main, R.id.tv_privacy, "rgb.pdf");
        assertDocument(main, R.id.tv_user_protocol, "rgbg.pdf");
    }

    /**
     * Clicks the link and follows the activity it starts. Checks that activity's fileName extra,
     * that its tv_title shows the link's text, that its PDFView reports one page, and that
     * img_back finishes it.
     */
    private void assertDocument(Activity from, int link, String fileName) throws Exception {
        click(from, link);
        Activity pdf = follow(from);
        assertEquals(fileName, pdf.getIntent().getStringExtra("fileName"));
        assertEquals(text(from.getWindow().getDecorView(), link), text(pdf.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(1, ((PDFView) pdf.findViewById(R.id.pdf_view)).getPageCount());
        click(pdf, R.id.img_back);
        assertTrue(pdf.isFinishing());
    }
}
