/*
 * The SugarSync user (GET /user) as 002's SugarSync operator names it; the XML binding is
 * cloud.client.model.UserInfo.
 */
package com.zenrodor.java.box.response;

import com.zenrodor.java.cloud.client.model.UserInfo;
import org.simpleframework.xml.Root;

@Root(name = "user", strict = false)
public class User extends UserInfo {
}
