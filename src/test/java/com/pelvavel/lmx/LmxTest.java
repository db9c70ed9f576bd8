package com.pelvavel.lmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
  private interface Call
  {
    void run() throws LmxException;
  }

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

  /** Runs a call that must be refused, and gives the status it was refused with. */
  private static LMX_STATUS Refusal(Call call)
  {
    try
    {
      call.run();
    }
    catch(LmxException e)
    {
      return e.getStatus();
    }
    fail("the call was not refused");
    return null;
  }

  @Test
  public void SessionIsClosedByFree()
  {
    m_Lmx.Free();
    assertEquals(LMX_STATUS.LMX_INVALID_PARAMETER,
      Refusal(() -> m_Lmx.SetGrace(1)));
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
    assertEquals(LMX_STATUS.LMX_INVALID_PARAMETER,
      Refusal(() -> m_Lmx.SetLicServiceProxyPort(65536)));
    assertEquals(LMX_STATUS.LMX_INVALID_PARAMETER,
      Refusal(() -> m_Lmx.SetLicensePath("")));
  }

  @Test
  public void HostidsAreThisMachines() throws Exception
  {
    String hostname = new String(Files.readAllBytes(
      Paths.get("/proc/sys/kernel/hostname"))).trim();
    assertEquals(hostname,
      m_Lmx.HostidSimple(LMX_HOSTID_TYPES.LMX_HOSTID_HOSTNAME));
    assertEquals(System.getProperty("user.name"),
      m_Lmx.HostidSimple(LMX_HOSTID_TYPES.LMX_HOSTID_USERNAME));
    assertEquals(LMX_STATUS.LMX_DONGLE_ERROR, Refusal(() ->
      m_Lmx.HostidSimple(LMX_HOSTID_TYPES.LMX_HOSTID_DONGLE_HASPHL)));
  }

  @Test
  public void ClientStoreLoadsWhatWasSaved() throws LmxException
  {
    m_Lmx.ClientStoreSave("test-store", "kept text");
    assertEquals("kept text", m_Lmx.ClientStoreLoad("test-store"));
    assertEquals(LMX_STATUS.LMX_FILE_READ_ERROR,
      Refusal(() -> m_Lmx.ClientStoreLoad("never-saved")));
  }

  @Test
  public void ChecksumFollowsTheName()
  {
    assertEquals(m_Lmx.GetFeatureChecksum("f1"), m_Lmx.GetFeatureChecksum("f1"));
    assertNotEquals(m_Lmx.GetFeatureChecksum("f1"),
      m_Lmx.GetFeatureChecksum("f2"));
  }
}
