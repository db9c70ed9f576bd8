/*
 * Wraps a native licensing library through JNI, choosing and loading the library once when the
 * class is first initialized. Each instance owns one native handle, which Init creates and Free
 * releases. Every method that takes a handle passes the current value and exposes the native
 * call's result. Most of them map the returned int to an LMX_STATUS by its ordinal and throw
 * LmxException on anything but LMX_SUCCESS. String results come back through one-element arrays
 * that the native side fills.
 */
package com.pelvavel.lmx;

import com.pelvavel.lmx.LmxData.LMX_HOSTID_TYPES;
import com.pelvavel.lmx.LmxData.LMX_STATUS;

public class Lmx
{
  public static final int LMX_ALL_LICENSES = 0;

  // The 64-bit native library is used on 64-bit Linux and Windows.
  static
  {
    String libname = "lmxjava";
    // Both properties are lowercased so the prefix and equality tests below are case-insensitive;
    // for example "Windows 11" with "AMD64" selects lmxjava_64, while Linux on "aarch64" keeps
    // lmxjava.
    String os = System.getProperty("os.name").toLowerCase();
    String arch = System.getProperty("os.arch").toLowerCase();

    if((os.startsWith("linux") || os.startsWith("windows")) &&
       (arch.equals("amd64") || arch.equals("x86_64")))
      libname = "lmxjava_64";

    // System.loadLibrary maps the base name to the platform file name, for example
    // liblmxjava_64.so on Linux or lmxjava_64.dll on Windows. If the library is not found it
    // throws UnsatisfiedLinkError, so class initialization fails and no Lmx can be used.
    System.loadLibrary(libname);   
  }
  
  /**
   * Held in a one-element array so CInit can write the new handle back, since a long argument is
   * passed by value; 0 stands for no handle until Init succeeds and again after Free.
   */
  private long[] m_LmxHandle = {0};

  public Lmx()
  {
    m_LmxHandle[0] = 0;
  }

  protected void finalize()
  {
    // Releases the handle when the object is collected; after an explicit Free the handle is
    // already 0, so this passes 0 to CFree.
    Free();
  }


private native int CInit(long[] lmxHandle);
  
  public void Init() throws LmxException
  {
    LMX_STATUS Err;

    // CInit stores the created handle in m_LmxHandle[0]; every later method reads the handle from
    // there, so Init must succeed first.
    int LmxStat = CInit(m_LmxHandle);

    // The native int is used directly as an index into LMX_STATUS.values(), so status codes must
    // follow the enum's declaration order; a code outside that range throws
    // ArrayIndexOutOfBoundsException instead of LmxException.
    Err = LMX_STATUS.values()[LmxStat];
    if(Err != LMX_STATUS.LMX_SUCCESS)
      throw new LmxException(Err);
  }

private native void CFree(long lmxHandle);

  public void Free()
  {
    // The current handle is passed before it is zeroed, so later calls and finalize no longer see
    // the released value.
    CFree(m_LmxHandle[0]);
    m_LmxHandle[0] = 0;
  }


private native int CHostidSimple(long lmxHandle, int type,
 String[] strHostid); 

 public String HostidSimple(LMX_HOSTID_TYPES HostidType) throws LmxException
 {
   // Out-parameter: the native call puts the host ID string into element 0.
   String[] strHostid = new String[1];
   LMX_STATUS Err;

   // The enum's ordinal is sent as the type code, so the native side depends on the declaration
   // order of LMX_HOSTID_TYPES.
   int LmxStat = CHostidSimple(m_LmxHandle[0], HostidType.ordinal(),
     strHostid);

   Err = LMX_STATUS.values()[LmxStat];
   if(Err != LMX_STATUS.LMX_SUCCESS)
     throw new LmxException(Err);

   // Reached only on LMX_SUCCESS, so this is the value the native call stored.
   return strHostid[0];
 }


private native int CClientStoreSave(long lmxHandle, String strVirtualFilename,
  String strData);

public void ClientStoreSave(String strVirtualFilename, String strData)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CClientStoreSave(m_LmxHandle[0], strVirtualFilename, strData);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CClientStoreLoad(long lmxHandle, String strVirtualFilename,
  String[] strData);

public String ClientStoreLoad(String strVirtualFilename)
  throws LmxException
{
  // Out-parameter that receives the data stored earlier under strVirtualFilename by
  // ClientStoreSave.
  String[] strData = new String[1];
  LMX_STATUS Err;

  int LmxStat = CClientStoreLoad(m_LmxHandle[0], strVirtualFilename, strData);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);

  return strData[0];
}


private native int CLicServiceSetHostid(long lmxHandle, String strOrderID,
  int type, String strHostid); 

  public void LicServiceSetHostid(String strOrderID,
    LMX_HOSTID_TYPES HostidType, String strHostid)
    throws LmxException
  {
    LMX_STATUS Err;

    // As in HostidSimple, the host ID type travels as its ordinal.
    int LmxStat = CLicServiceSetHostid(m_LmxHandle[0], strOrderID, 
      HostidType.ordinal(), strHostid);

    Err = LMX_STATUS.values()[LmxStat];
    if(Err != LMX_STATUS.LMX_SUCCESS)
      throw new LmxException(Err);
  }


private native int CLicServiceGetLicense(long lmxHandle, String strOrderID,
  String[] strLicense); 

  public String LicServiceGetLicense(String strOrderID)
    throws LmxException
  {
    String[] strLicense = new String[1];
    LMX_STATUS Err;

    // The license text is written into strLicense[0] and returned only if the status is success.
    int LmxStat = CLicServiceGetLicense(m_LmxHandle[0], strOrderID, strLicense);

    Err = LMX_STATUS.values()[LmxStat];
    if(Err != LMX_STATUS.LMX_SUCCESS)
      throw new LmxException(Err);

    return strLicense[0];
  }


private native long CGetFeatureChecksum(String strFeatureName);

public long GetFeatureChecksum(String strFeatureName)
{
  // Takes no handle, so the result does not depend on this instance's state. The returned checksum
  // is the chkSumFeature key passed to Checkout, Checkin, GetExpireTime, Borrow, BorrowEarlyReturn
  // and GetFeatureInfo.
  return CGetFeatureChecksum(strFeatureName);
}


private native int CCheckout(long lmxHandle, long chkSumFeature, int verMajor,
  int verMinor, int count);

public void Checkout(long chkSumFeature, int verMajor, int verMinor, int count)
  throws LmxException
{
  LMX_STATUS Err;

  // verMajor and verMinor give the requested feature version and count gives the number of
  // licenses, all passed unchanged.
  int LmxStat = CCheckout(m_LmxHandle[0], chkSumFeature, verMajor, verMinor, count);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
  {
    // Unlike the other wrappers, Checkout asks the native side for a message text for the failing
    // status. A non-empty message builds the exception from that text, which leaves getStatus()
    // null. An empty message falls back to the status-based exception.
    String strError = CGetError(m_LmxHandle[0], LmxStat);
    if(strError.length() > 0)
      throw new LmxException(strError);
    else
      throw new LmxException(Err);
  }
}


private native void CCheckin(long lmxHandle, long chkSumFeature, int count);

  public void Checkin(long chkSumFeature, int count)
  {
    // Returns nothing and reports no status, so a failed check-in raises no exception.
    CCheckin(m_LmxHandle[0], chkSumFeature, count);
  }


/**
 * Turns a status code into message text; within this class only Checkout calls it.
 */
private native String CGetError(long lmxHandle, int lmxStat);


private native int CHeartbeat(long lmxHandle);

public void Heartbeat()
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CHeartbeat(m_LmxHandle[0]);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}

private native int CSetLicensePath(long lmxHandle, String strPath);

/**
Sets the license path.
*/
public void SetLicensePath(String strPath)
  throws LmxException
{
  LMX_STATUS Err;

  // Like the other setters below, this passes the argument through unchanged and only converts the
  // returned status.
  int LmxStat = CSetLicensePath(m_LmxHandle[0], strPath);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CSetLicServiceURL(long lmxHandle, String strURL);

/**
Sets the LicService URL.
*/
public void SetLicServiceURL(String strURL)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetLicServiceURL(m_LmxHandle[0], strURL);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}

private native int CSetLicServiceProxyHostname(long lmxHandle, String strHostname);

/**
Sets the hostname of the proxy server used for LicService communication.
*/
public void SetLicServiceProxyHostname(String strHostname)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetLicServiceProxyHostname(m_LmxHandle[0], strHostname);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CSetLicServiceProxyPort(long lmxHandle, int nPort);

/**
Sets the port of the proxy server used for LicService communication.
*/
public void SetLicServiceProxyPort(int nPort)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetLicServiceProxyPort(m_LmxHandle[0], nPort);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CSetLicServiceProxyUsername(long lmxHandle, String strUsername);

/**
Sets the username for the proxy server used for LicService communication.
*/
public void SetLicServiceProxyUsername(String strUsername)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetLicServiceProxyUsername(m_LmxHandle[0], strUsername);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CSetLicServiceProxyPassword(long lmxHandle, String strPassword);

/**
Sets the password for the proxy server used for LicService communication.
*/
public void SetLicServiceProxyPassword(String strPassword)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetLicServiceProxyPassword(m_LmxHandle[0], strPassword);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}

private native int CSetAutomaticServerDiscovery(long lmxHandle, int 
  nEnabled);

/**
Enables or disables automatic discovery of license servers.
*/
public void SetAutomaticServerDiscovery(int nEnabled)
  throws LmxException
{
  LMX_STATUS Err;

  // The flag is passed as a plain int, and this wrapper does not check or interpret its value;
  // SetBorrow and SetGrace do the same.
  int LmxStat = CSetAutomaticServerDiscovery(m_LmxHandle[0], nEnabled);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}

private native int CSetAutomaticHeartbeatAttempts(long lmxHandle, int
 nAttempts);
 
/**
Sets the number of automatic heartbeat attempts.
*/ 
public void SetAutomaticHeartbeatAttempts(int nAttempts)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetAutomaticHeartbeatAttempts(m_LmxHandle[0],
    nAttempts);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CSetAutomaticHeartbeatInterval(long lmxHandle, int
 nSeconds);
 
/**
Sets the interval in seconds between automatic heartbeats.
*/
public void SetAutomaticHeartbeatInterval(int nSeconds)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetAutomaticHeartbeatInterval(m_LmxHandle[0],
    nSeconds);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CSetBorrow(long lmxHandle, int nEnabled);

public void SetBorrow(int nEnabled)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetBorrow(m_LmxHandle[0], nEnabled);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}

private native int CSetGrace(long lmxHandle, int nEnabled);

public void SetGrace(int nEnabled)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetGrace(m_LmxHandle[0], nEnabled);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CSetTrialDays(long lmxHandle, int nDays);

/**
Sets the number of trial days.
*/
public void SetTrialDays(int nDays)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CSetTrialDays(m_LmxHandle[0], nDays);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}

private native int CGetExpireTime(long lmxHandle, long chkSumFeature);

/**
Returns the expiration time of the license for the feature.

@param chkSumFeature
The feature checksum for the feature.
*/
public int GetExpireTime(long chkSumFeature)
{
  // Returns the native int directly, with no conversion to LMX_STATUS, so this method never throws
  // LmxException.
  return CGetExpireTime(m_LmxHandle[0], chkSumFeature);
}

private native int CBorrow(long lmxHandle, long chkSumFeature, int nBorrowHours);

/**
Borrows a license for the feature for the given number of hours.
*/
public void Borrow(long chkSumFeature, int nBorrowHours)
  throws LmxException
{
  LMX_STATUS Err;

  // nBorrowHours is passed unchanged; the wrapper applies no range check.
  int LmxStat = CBorrow(m_LmxHandle[0], chkSumFeature, nBorrowHours);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CBorrowEarlyReturn(long lmxHandle, long chkSumFeature);

/**
Returns a borrowed license early.
*/
public void BorrowEarlyReturn(long chkSumFeature)
  throws LmxException
{
  LMX_STATUS Err;

  int LmxStat = CBorrowEarlyReturn(m_LmxHandle[0], chkSumFeature);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);
}


private native int CGetFeatureInfo(long lmxHandle, long chkSumFeature, LmxFeatureInfo fi);

/**
Returns information about the feature.
*/
public LmxFeatureInfo GetFeatureInfo(long chkSumFeature)
  throws LmxException
{
  // Created on the Java side and passed in so the native call can fill its public fields; it is
  // returned only after a success status.
  LmxFeatureInfo fi = new LmxFeatureInfo();
  LMX_STATUS Err;

  int LmxStat = CGetFeatureInfo(m_LmxHandle[0], chkSumFeature, fi);

  Err = LMX_STATUS.values()[LmxStat];
  if(Err != LMX_STATUS.LMX_SUCCESS)
    throw new LmxException(Err);

  return fi;
}

/**
Returns the status of the heartbeat functionality.
*/
public native int GetHeartbeatStatus();

}
