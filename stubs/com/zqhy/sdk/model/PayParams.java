// Stand-in for the Lehihi game SDK's payment parameters (the SDK is not served): the fields MainActivity sets.
package com.zqhy.sdk.model;

public class PayParams {
    public String username;
    public String token;
    public float amount;
    public String serverid;
    public String servername;
    public String role_id;
    public String role_name;
    public String product_name;
    public String extendsinfo;
}
