/*
 * Validates a license key against a company, a licensed domain and the parent domain of the page.
 * The constructor upper-cases and trims the inputs and keeps only the key's hex digits.
 * checkLicense picks a rule from the key's first character (and its second for '4'), checks how
 * the domain relates to the parent domain, then calls checkKey. checkKey compares the key from its
 * fifth character on with an MD5 of version, a type word, company, domain and a product suffix,
 * and returns 0, 1 or 2. Some types also need checkLocalLicense: the registry key stored at
 * activation must be recognized by detectLicenseType as the same product.
 */
package com.lorvoria.editlive.java2.license;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.a.AttributeReadException;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerRegister
{
  /**
   * Fixed product suffixes mixed into every hash: the ELJ one outside designer mode, the XML one
   * in designer mode.
   */
  private static final String eljSuffix;
  private static final String xmlSuffix;
  private static final Log log;
  String     company;
  String     domain;
  String     key;
  String     parentDomain;
  EditorCommandHandler handler;

  static
  {
    eljSuffix = "ELJ_SUFFIX_PLACEHOLDER";

    xmlSuffix = "XML_SUFFIX_PLACEHOLDER";

    log = LogFactory.getLog("com.lorvoria.editlive.java2.license.ServerRegister");
  }

  public ServerRegister(EditorCommandHandler handler, String sCompany, String sDomain, String sKey, String sParentDom)
  {
    company      = sCompany.toUpperCase().trim();
    domain       = sDomain.toUpperCase().trim();
    // Example: " 2a-bc 12" becomes "2ABC12"; separators and non-hex letters are dropped silently.
    key          = stripNonHex(sKey.toUpperCase().trim());
    parentDomain = sParentDom.toUpperCase().trim();

    log.debug("Company: " + company);
    log.debug("sDomain: " + domain);
    // Only the key's length is logged, not its value.
    log.debug("sKey: <" + key.length() + " chars>");
    log.debug("sParentDom: " + parentDomain);

    this.handler = handler;
  }

  private String stripNonHex(String sValue)
  {
    StringBuffer sbValue = new StringBuffer(sValue.toUpperCase());
    StringBuffer sbOutput = new StringBuffer();

    for (int x=0; x < sbValue.length(); x++)
    {
      switch (sbValue.charAt(x))
      {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
        case 'A':
        case 'B':
        case 'C':
        case 'D':
        case 'E':
        case 'F':
        {
          sbOutput.append(sbValue.charAt(x));
          break;
        }
      }
    }
    return sbOutput.toString();
  }

  //  This checks a key against Company, Domain and the licence suffix, returning 0 if invalid, otherwise 1 (ELJ) or 2 (XML)
  private int checkKey(String sType)
  {
    //  Caller specifies what licence suffix we look for (sType)
    String sLicSuffix;
    String sVersion;
    int iOutput;

    // Designer mode decides the suffix, the version in the hash and the return code (2 for XML, 1
    // for ELJ).
    if (handler.isDesignerMode())
    {
      log.debug("Using XML Licensing");
      sLicSuffix = xmlSuffix;
      iOutput = 2;
      sVersion = "1.0";
    }
    else
    {
      log.debug("Using ELJ Licensing");
      sLicSuffix = eljSuffix;
      iOutput = 1;
      sVersion = "3.0";
    }

    // Example: outside designer mode, type "SUBDOM", company "CO" and domain "EXAMPLE.COM" hash
    // "3.0SUBDOMCOEXAMPLE.COM" followed by the ELJ suffix.
    org.w3c.tools.crypt.Md5 oHasher = new org.w3c.tools.crypt.Md5(sVersion + sType + company + domain + sLicSuffix);
    oHasher.processString();
    // To match, the key must be 16 hex characters: four leading ones, which checkLicense reads,
    // then these 12; a key under four characters makes substring(4) throw.
    String sMatch = oHasher.getStringDigest().substring(0, 12);

    //  The key after its first 4 characters must match the first 12 characters of the hash
    if (sMatch.equalsIgnoreCase(key.substring(4)))
    {
      log.debug("Key matches: " + iOutput);
      return iOutput;
    }
    else
    {
      log.debug("Key doesn't match.");
      return 0;
    }
  }

  public int checkLicense() throws AttributeReadException
  {
    // Stays 0 for any first character without a case (7, 8, A to F) and for an 'F' key whose
    // domain is not LOCALAPPLICATION.
    int iStatus = 0;

    //  Get key type
    switch(key.charAt(0))
    {
      //  Server Unlimited: 6XXXXXXX
      case '6': {
        //  Company+Domain+UNLIMITED
        if (parentDomain.equalsIgnoreCase(domain))
          iStatus = checkKey("UNLIMITED");
        else
          iStatus = 0;

        // Type 6 needs the licensed domain to equal the parent domain exactly, ignoring case.
        break;
      }

      //  Subdomain/Server Unlimited: 5XXXXXXX
      case '5': {
        //  Company+Domain+SUBDOMUNLIMITED
        if (parentDomain.toUpperCase().endsWith(domain.toUpperCase()))
          iStatus = checkKey("SUBDOMUNLIMITED");
        else
          iStatus = 0;

        break;
      }

      //  Custom: 0XXXXXXX
      case '0': {
        //  Company+Domain+CUSTOM
        iStatus = checkKey("CUSTOM");
        // Custom keys skip any domain check; only the hash has to match.
        break;
      }

      //  Subdomain: 1XXXXXXX
      case '1': {
        //  Company+Domain+SUBDOM
        if (parentDomain.toUpperCase().endsWith(domain.toUpperCase()))
        {
          iStatus = checkKey("SUBDOM");
          // The local check runs only after the hash matched, and it can turn a valid result back
          // into 0.
          if (iStatus != 0) iStatus = checkLocalLicense(iStatus);
        }
        else
        {
          log.debug("Incorrect page URL.");
          iStatus = 0;
        }

        break;
      }

      //  Exact domain: 2XXXXXXX
      case '2': {
        //  Company+Domain
        if (domain.equalsIgnoreCase(parentDomain))
        {
          iStatus = checkKey("");
          if (iStatus != 0) iStatus = checkLocalLicense(iStatus);
        }
        else
        {
          log.debug("Domain does not match.");
          iStatus = 0;
        }
        break;
      }

      //  DEVELOPER domain: 3XXXXXXX
      case '3': {
        //  Company+Domain
        if (domain.equalsIgnoreCase("DEVELOPER"))
        {
          iStatus = checkKey("");
          if (iStatus != 0)
            iStatus = checkLocalLicense(iStatus);
        }
        else
        {
          // Developer keys are valid only when the licensed domain is literally DEVELOPER.
          iStatus = 0;
        }
        break;
      }

      //  Generic license types: 4XXXXXXX
      case '4': {
        //  The "A" range is for non-expiring keys
        if (key.charAt(1) == 'A')
        {
          //  Company+LOCALAPPLICATION+APPUNLIMITED
          if (domain.equalsIgnoreCase("LOCALAPPLICATION"))
            iStatus = checkKey("APPUNLIMITED");
          else
            iStatus = 0;
        }
        else
        //  The "B" range is for expiring keys
        if (key.charAt(1) == 'B')
        {
          //  Company+LOCALAPPLICATIONYYYYMMDD+APPUNLIMITED  (date is the expiry date)
          if (domain.startsWith("LOCALAPPLICATION"))
          {
            iStatus = checkKey("APPUNLIMITED");
            if (iStatus != 0)
            {
              //  Split the string
              String sYear   = "";
              String sMonth  = "";
              String sDay    = "";

              // The last eight characters of the domain are read as YYYYMMDD:
              // LOCALAPPLICATION20301231 gives 2030, 12, 31; non-digits make parseInt throw an
              // unchecked NumberFormatException.
              sYear  = domain.substring(domain.length()-8, domain.length()-4);
              sMonth = domain.substring(domain.length()-4, domain.length()-2);
              sDay   = domain.substring(domain.length()-2, domain.length());

              int iYear  = Integer.parseInt(sYear);
              int iMonth = Integer.parseInt(sMonth);
              int iDay   = Integer.parseInt(sDay);

              Calendar oNow = Calendar.getInstance();
              Calendar oExpire = Calendar.getInstance();
              //  Calendar months are zero-based
              oExpire.set(iYear, iMonth - 1, iDay);
              log.debug("Now: " + oNow);
              log.debug("Expire: " + oExpire);
              // oExpire keeps the current time of day and is created after oNow, so the key stays
              // valid through the whole expiry date and fails from the next day on.
              if (oNow.after(oExpire))
                iStatus = 0;
              else
                iStatus = iStatus;
            }
            else
              iStatus = 0;
          }
          else
            iStatus = 0;
        }
        else
        //  The "F" range is for keys that also need a local license
        if (key.charAt(1) == 'F')
        {
          //  Company+LOCALAPPLICATION
          if (domain.equalsIgnoreCase("LOCALAPPLICATION"))
          {
            iStatus = checkKey("");
            if (iStatus != 0)
              iStatus = checkLocalLicense(iStatus);
          }
        }
        else
          iStatus = 0;
        break;
      }

      //  Generic unlimited, with expiry: 9XXXXXXX
      case '9': {
        //  Company+DomainYYYYMMDD+UNLIMITED  (Date is the expiry date)
        if (parentDomain.toUpperCase().endsWith(domain.substring(0, domain.length()-8).toUpperCase()))  //  If the page is in the domain
        {
          // The eight date digits are removed only for the parent-domain match: for
          // EXAMPLE.COM20301231 the parent must end with EXAMPLE.COM, while the hash still uses
          // the full domain, date included.
          iStatus = checkKey("UNLIMITED");
          if (iStatus != 0)
          {
            //  Split the string
            String sYear   = "";
            String sMonth  = "";
            String sDay    = "";

            sYear  = domain.substring(domain.length()-8, domain.length()-4);
            sMonth = domain.substring(domain.length()-4, domain.length()-2);
            sDay   = domain.substring(domain.length()-2, domain.length());

            int iYear  = Integer.parseInt(sYear);
            int iMonth = Integer.parseInt(sMonth);
            int iDay   = Integer.parseInt(sDay);

            Calendar oNow = Calendar.getInstance();
            Calendar oExpire = Calendar.getInstance();
            //  Calendar months are zero-based
            oExpire.set(iYear, iMonth - 1, iDay);
            log.debug("Now: " + oNow);
            log.debug("Expire: " + oExpire);
            // Same expiry rule as the 4B keys: valid through the expiry date itself.
            if (oNow.after(oExpire))
              iStatus = 0;
            else
              iStatus = iStatus;
          }
          else
            iStatus = 0;
        }
        else
          iStatus = 0;
      }
    }
    log.debug("ServerRegister returns: " + iStatus);
    return iStatus;
  }

  public static int detectLicenseType(String sKey, String sId, EditorCommandHandler handler) throws AttributeReadException
  {
    int iType = 0;
    String sHash = "";

    // The same "Component ID" registry value that ActivateLicense sends to the license server as
    // MachineID.
    String sMachineID = handler.readRegistry("Component ID");

    // An empty machine ID or key returns 0 without hashing.
    if (!sMachineID.equals("") && !sKey.equals(""))
    {
      org.w3c.tools.crypt.Md5 oMD5Builder = new org.w3c.tools.crypt.Md5(sId + sMachineID + xmlSuffix);
      oMD5Builder.processString();
      sHash = oMD5Builder.getStringDigest().substring(0, 12);
      // The whole stored key must equal the 12 hash characters; the XML suffix is tried first
      // (type 2), then the ELJ suffix (type 1).
      if (sKey.equalsIgnoreCase(sHash))
      {
        iType = 2;
      }
      else
      {
        oMD5Builder = new org.w3c.tools.crypt.Md5(sId + sMachineID + eljSuffix);
        oMD5Builder.processString();
        sHash = oMD5Builder.getStringDigest().substring(0, 12);
        if (sKey.equalsIgnoreCase(sHash))
        {
          iType = 1;
        }
      }
    }
    return iType;
  }

  private int checkLocalLicense(int iType) throws AttributeReadException
  {
    int iOutput = 0;
    String sLicenseRoot;
    // Uses the same registry prefix and domain that ActivateLicense writes the server's key under,
    // so this check can pass only after activation.
    if (handler.isOffline())
      sLicenseRoot = "ELXLicense_";
    else
      sLicenseRoot = "License_";
    String sLocalLicense = handler.readRegistry(sLicenseRoot + domain);
    log.debug("Local license: " + sLocalLicense);

    if (!sLocalLicense.equals(""))
    {
      iOutput = detectLicenseType(sLocalLicense, domain, handler);
    }
    log.debug("Local licensed for: " + iOutput);
    // Example: checkKey returned 1 (ELJ), but the stored key matches the XML suffix, so the result
    // is 2, which differs, and 0 is returned.
    if (iOutput == iType)
    {
      return iType;
    }
    else
    {
      log.debug("Incorrect local license type.");
      return 0;
    }
  }

  public String getDomain()
  {
    return domain;
  }

  public String getCompany()
  {
    return company;
  }

  /**
   * The licence detail the About dialog shows: the domain the key is for.
   */
  public String getDescription()
  {
    return domain;
  }

}
