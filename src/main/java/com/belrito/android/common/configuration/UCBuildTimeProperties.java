package com.belrito.android.common.configuration;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public interface UCBuildTimeProperties {
    boolean ARE_ALL_HTTP_CERTIFICATES_ALLOWED = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.string.allow_all_https_certificates));
    boolean SAVE_CRASHES_LOCALLY = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.string.save_crashes_locally));
    boolean DISABLE_LOGGING = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.string.disable_logging));
    boolean SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.string.should_prevent_running_on_rooted_device));
    boolean SHOULD_SHOW_WIFI_POLICY_DIALOG = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.string.show_wifi_warning_dialog));
    boolean DEVICE_LOCK = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.string.device_lock));

    boolean REMEMBER_PASSWORD = Boolean.parseBoolean(ClientCommonApplication.getInstance().getString(R.string.enable_remember_password_option));

    String DEFAULT_LANGUAGE_VALUE = ClientCommonApplication.getInstance().getString(R.string.defaultlanguagevalue);
    String DEFAULT_CONTACT_DOMAIN = ClientCommonApplication.getInstance().getString(R.string.defaultcontactdomain);
    String FORM_FACTOR = ClientCommonApplication.getInstance().getString(R.string.form_factor);
    String LOGIN_URL = ClientCommonApplication.getInstance().getString(R.string.login_url);
    String XSI_ACTIONS_PATH = ClientCommonApplication.getInstance().getString(R.string.xsi_actions_path);
    String DEVICE_TYPE_MOBILE = ClientCommonApplication.getInstance().getString(R.string.device_type_mobile);
    String DEVICE_TYPE_TABLET = ClientCommonApplication.getInstance().getString(R.string.device_type_tablet);
    String HELPLINK_URL = ClientCommonApplication.getInstance().getString(R.string.helplink);
    String HELPLINKTABLET_URL = ClientCommonApplication.getInstance().getString(R.string.helplinktablet);
    String TROUBLESHOOTING_EMAIL = ClientCommonApplication.getInstance().getString(R.string.troubleshooting_email);
    String DEFAULT_LICENSE = "broadtouch business communicator mobile - video";
    boolean FIPS_ENABLED = false;
    boolean ALLOW_SCREEN_SHARING_ON_PHONE = false;
}
