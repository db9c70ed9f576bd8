package com.pelvavel.lmx;

/**
 * Filled in place by native code in Lmx.GetFeatureInfo, which sets these fields by name and JNI
 * type. Renaming a field or changing its type breaks that lookup at run time. Dates and times stay
 * as the strings the native side returns, unparsed. Any field it leaves unset stays null or 0.
 */
public class LmxFeatureInfo
{
  /**
  The name of the feature.
  */
  public String strFeatureName;  
  /**
  The name of the vendor.
  */
  public String strVendorName;
  /**
  The start date of the license.
  */
  public String strStartDate;
  /**
  The end date of the license.
  */
  public String strEndDate;
  /**
  The actual expire time.
  */
  public String strActualExpireTime;
  /**
  The start date of the maintenance period.
  */
  public String strMaintenanceStartDate;
  /**
  The end date of the maintenance period.
  */
  public String strMaintenanceEndDate;
  /**
  The license options.
  */
  public String strOptions;
  /**
  The date the license was issued.
  */
  public String strIssuedDate;
  /**
  The serial number of the license.
  */
  public String strSN;
  /**
  The comment field of the license.
  */
  public String strComment;
  /**
  The data field of the license.
  */
  public String strData;
  /**
  The licensee.
  */
  public String strLicensee;
  /**
  The key comment of the license.
  */
  public String strKeyComment;
  /**
  The key in string format.
  */
  public String strKey;
  /**
  The number of licenses available for the feature.
  */
  public int    nAvailableLicCount;
  /**
  The number of licenses in use for the feature.
  */
  public int    nUsedLicCount;
  /**
  The major version of the feature.
  */
  public int    nMajorVer;   
  /**
  The minor version of the feature.
  */
  public int    nMinorVer;   
  /**
  The share code of the feature.
  */
  public int    nShareCode;    
  /**
  The hold period in minutes.
  */
  public int    nHoldMinutes;  
  /**
  The borrow period in hours.
  */
  public int    nBorrowHours;
  /**
  The grace period in hours.
  */
  public int    nGraceHours;   
  /**
  The type of the license.
  */
  public int    nLicenseType;
  /**
  The host of the license server.
  */
  public String strServerHost;
  /**
  The platforms the license may be used on.
  */
  public String strPlatforms;    
  /**
  The unique ID of the license.
  */
  public String strUniqueID;     
  /**
  The system clock check setting.
  */
  public int    nSystemClockCheck;
}
