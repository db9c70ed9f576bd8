/*
 * Tests a licensing session on a machine that has no license server, license file, dongle or
 * license service set up. Each test gets a new session from Init, and Free runs after it. Most
 * tests pass a lambda to Refusal, which runs it and returns the LmxException it must throw. The
 * test then compares that exception's status or message.
 */
package com.pelvavel.lmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvavel.lmx.LmxData.LMX_HOSTID_TYPES;
import com.pelvavel.lmx.LmxData.LMX_STATUS;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LmxTest
{
  /**
   * Lets a lambda throw the checked LmxException, which Runnable cannot.
   */
  private interface Call
  {
    void run() throws LmxException;
  }

  /**
   * Session under test, created again before each test.
   */
  private Lmx m_Lmx;

  @Before
  public void Init() throws LmxException
  {
    m_Lmx = new Lmx();
    m_Lmx.Init();
  }

  @After
  public void Free()
  {
    m_Lmx.Free();
  }

  /** Runs a call that must be refused, and gives its refusal. */
  private static LmxException Refusal(Call call)
  {
    try
    {
      call.run();
    }
    catch(LmxException e)
    {
      return e;
    }
    // fail throws, so the return below is never reached and only satisfies the compiler.
    fail("the call was not refused");
    return null;
  }

  @Test
  public void SessionIsClosedByFree()
  {
    m_Lmx.Free();
    // SetGrace(1) succeeds on an open session in the next test, so this refusal can only come from
    // the freed session.
    assertEquals(LMX_STATUS.LMX_INVALID_PARAMETER,
      Refusal(() -> m_Lmx.SetGrace(1)).getStatus());
  }

  @Test
  public void SettingsTakeGoodValuesAndRefuseBadOnes() throws LmxException
  {
    m_Lmx.SetLicensePath("/opt/licenses");
    m_Lmx.SetAutomaticServerDiscovery(0);
    m_Lmx.SetAutomaticHeartbeatAttempts(5);
    m_Lmx.SetAutomaticHeartbeatInterval(30);
    m_Lmx.SetGrace(1);
    m_Lmx.SetTrialDays(0);
    // 65536 is one past the largest TCP port, 65535.
    assertEquals(LMX_STATUS.LMX_INVALID_PARAMETER,
      Refusal(() -> m_Lmx.SetLicServiceProxyPort(65536)).getStatus());
    // An empty path is refused, while a directory path was accepted above.
    assertEquals(LMX_STATUS.LMX_INVALID_PARAMETER,
      Refusal(() -> m_Lmx.SetLicensePath("")).getStatus());
  }

  @Test
  public void HostidsAreThisMachines() throws Exception
  {
    // Reads the Linux kernel's host name, so this test needs /proc.
    String hostname = new String(Files.readAllBytes(
      Paths.get("/proc/sys/kernel/hostname"))).trim();
    assertEquals(hostname,
      m_Lmx.HostidSimple(LMX_HOSTID_TYPES.LMX_HOSTID_HOSTNAME));
    assertEquals(System.getProperty("user.name"),
      m_Lmx.HostidSimple(LMX_HOSTID_TYPES.LMX_HOSTID_USERNAME));
    // No HASP HL dongle is expected on the test machine.
    assertEquals(LMX_STATUS.LMX_DONGLE_ERROR, Refusal(() ->
      m_Lmx.HostidSimple(LMX_HOSTID_TYPES.LMX_HOSTID_DONGLE_HASPHL)).getStatus());
  }

  @Test
  public void ClientStoreLoadsWhatWasSaved() throws LmxException
  {
    m_Lmx.ClientStoreSave("test-store", "kept text");
    assertEquals("kept text", m_Lmx.ClientStoreLoad("test-store"));
    // A name that was never saved gives a read error, not an empty string.
    assertEquals(LMX_STATUS.LMX_FILE_READ_ERROR,
      Refusal(() -> m_Lmx.ClientStoreLoad("never-saved")).getStatus());
  }

  @Test
  public void ChecksumFollowsTheName()
  {
    // The same name always gives the same checksum, and two different names give different ones.
    assertEquals(m_Lmx.GetFeatureChecksum("f1"), m_Lmx.GetFeatureChecksum("f1"));
    assertNotEquals(m_Lmx.GetFeatureChecksum("f1"),
      m_Lmx.GetFeatureChecksum("f2"));
  }

  @Test
  public void CheckoutIsRefused() throws LmxException
  {
    long chkSumFeature = m_Lmx.GetFeatureChecksum("f1");
    m_Lmx.SetLicensePath("/opt/licenses/lmx.lic");
    // The refusal message names the license path that was set.
    assertTrue(Refusal(() -> m_Lmx.Checkout(chkSumFeature, 1, 0, 1))
      .getMessage().contains("/opt/licenses/lmx.lic"));
    // The same call with 0 instead of 1 as its last argument fails on the arguments alone.
    assertEquals(LMX_STATUS.LMX_INVALID_PARAMETER,
      Refusal(() -> m_Lmx.Checkout(chkSumFeature, 1, 0, 0)).getStatus());
    // Checking in a feature that was never checked out must not throw.
    m_Lmx.Checkin(chkSumFeature, 1);
  }

  @Test
  public void HeartbeatReachesNoServer()
  {
    assertEquals(LMX_STATUS.LMX_NO_NETWORK_HOST,
      Refusal(() -> m_Lmx.Heartbeat()).getStatus());
    // The failed heartbeat's status is kept and read back as the enum's ordinal.
    assertEquals(LMX_STATUS.LMX_NO_NETWORK_HOST.ordinal(),
      m_Lmx.GetHeartbeatStatus());
  }

  @Test
  public void BorrowFindsNoLicence() throws LmxException
  {
    long chkSumFeature = m_Lmx.GetFeatureChecksum("f1");
    // Borrowing is refused until SetBorrow(1) enables it, and then it fails at the feature lookup.
    assertEquals(LMX_STATUS.LMX_BORROW_NOT_ENABLED,
      Refusal(() -> m_Lmx.Borrow(chkSumFeature, 24)).getStatus());
    m_Lmx.SetBorrow(1);
    assertEquals(LMX_STATUS.LMX_FEATURE_NOT_FOUND,
      Refusal(() -> m_Lmx.Borrow(chkSumFeature, 24)).getStatus());
  }

  @Test
  public void FeatureInfoFindsNoLicence()
  {
    assertEquals(LMX_STATUS.LMX_FEATURE_NOT_FOUND, Refusal(() ->
      m_Lmx.GetFeatureInfo(m_Lmx.GetFeatureChecksum("f1"))).getStatus());
  }

  @Test
  public void LicServiceRefusesEveryOrder() throws LmxException
  {
    // With no URL set there is no host to reach, but once a URL is set the request is denied.
    assertEquals(LMX_STATUS.LMX_NO_NETWORK_HOST,
      Refusal(() -> m_Lmx.LicServiceGetLicense("order-1")).getStatus());
    m_Lmx.SetLicServiceURL("http://localhost/licservice");
    assertEquals(LMX_STATUS.LMX_NETWORK_DENY,
      Refusal(() -> m_Lmx.LicServiceGetLicense("order-1")).getStatus());
  }
}
