package com.evdarix.lib.mlkc.model.authentication;

/**
 * How members sign in, and the links the login screen offers.
 */
public interface IAuthConfiguration {
    LoginMethod getLoginMethod();

    String getForgotPasswordUrl();

    boolean isMemberManageAccountInLogin();
}
