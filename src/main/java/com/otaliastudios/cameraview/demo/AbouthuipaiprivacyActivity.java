package com.otaliastudios.cameraview.demo;

/**
 * Shows the privacy policy, a page shipped in assets, on the same screen as the user agreement.
 */
public class AbouthuipaiprivacyActivity extends AbouthuipaiAgreementActivity {

    @Override
    protected String page() {
        return "privacypolicy.html";
    }
}
