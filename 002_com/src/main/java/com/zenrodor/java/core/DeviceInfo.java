/*
 * Holds a device name and hardware id that are set once by a package or subclass constructor. Its
 * string form is a JSON object of both values.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo
{
  private String deviceName;
  private String hardwareId;
  
  protected DeviceInfo(String deviceName, String hardwareId)
  {
    this.deviceName = deviceName;
    this.hardwareId = hardwareId;
  }
  
  public String getDeviceName()
  {
    return this.deviceName;
  }
  
  public String getHardwareId()
  {
    return this.hardwareId;
  }
  
  @Override
  public String toString()
  {
    // HashMap keeps no key order, so the two fields may appear in either order. If serialization
    // throws a ParserException, the default Object string is returned.
    Map<String, Object> map = new HashMap<>();
    map.put("deviceName", this.deviceName);
    map.put("hardwareId", this.hardwareId);
    try
    {
      return Parsers.json.toJson(map);
    }
    catch (ParserException parserException)
    {
      return super.toString();
    }
  }
}
