/*
 * Starts a licensing session, prints this machine's host name and Ethernet host IDs, then tries to
 * check out one unit of the feature named by the first argument. On success it checks the feature
 * back in; a refusal is caught and its message printed.
 */
import com.pelvavel.lmx.Lmx;
import com.pelvavel.lmx.LmxData.LMX_HOSTID_TYPES;
import com.pelvavel.lmx.LmxException;

/**
Checks a feature out: LmxExample feature [license path]
*/
public class LmxExample
{
  public static void main(String[] args) throws LmxException
  {
    Lmx lmx = new Lmx();
    lmx.Init();

    System.out.println("Host name: " +
      lmx.HostidSimple(LMX_HOSTID_TYPES.LMX_HOSTID_HOSTNAME));
    System.out.println("Ethernet:  " +
      lmx.HostidSimple(LMX_HOSTID_TYPES.LMX_HOSTID_ETHERNET));
    // Checkout and Checkin identify the feature by this checksum, not by its name.
    long chkSumFeature = lmx.GetFeatureChecksum(args[0]);
    System.out.println("Checksum of " + args[0] + ": " + chkSumFeature);

    // The optional second argument sets the license path, and it is set before the checkout.
    if(args.length > 1)
      lmx.SetLicensePath(args[1]);

    try
    {
      lmx.Checkout(chkSumFeature, 1, 0, 1);
      System.out.println("Checked out " + args[0]);
      lmx.Checkin(chkSumFeature, 1);
    }
    catch(LmxException e)
    {
      System.out.println("Checkout refused: " + e.getMessage());
    }

    // The refused checkout is caught above, so the session is still freed here.
    lmx.Free();
  }
}
