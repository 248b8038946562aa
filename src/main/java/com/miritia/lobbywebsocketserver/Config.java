/*
 * Loads the server's settings once, at construction, from a Java properties file whose path comes
 * from the "config" system property, and exposes them as public fields. A missing or non-numeric
 * integer value makes the constructor throw, so no half-filled Config is ever returned.
 */
package com.miritia.lobbywebsocketserver;

import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

public class Config
{
    public String host;
    public int port;
    
    /**
     * Holds one of the three DUPLICATENAMETREATMENT_ constants below; parsing never leaves it at
     * any other value.
     */
    public int duplicateNameTreatment;
    public static final int DUPLICATENAMETREATMENT_SHOWALL = 1;
    public static final int DUPLICATENAMETREATMENT_DISCONNECTOLD = 2;
    public static final int DUPLICATENAMETREATMENT_DISCONNECTNEW = 3;
    
    public String hashKey;
    public int extraKeyLength;
    
    public List<String> recordResultsCommandArguments;
    
    public int checkSendPingInterval; // milliseconds
    public int noReceiveSendPingTime;
    public int maxWaitPongTime;

    // ==========================================================

    public Config() throws Exception
    {
        Properties properties = new Properties();
        // The stream is closed by try-with-resources once loading finishes; an unset "config"
        // property or an unreadable file throws out of the constructor.
        try (FileInputStream configFileInputStream = new FileInputStream(System.getProperty("config")))
        {
            properties.load(configFileInputStream);
        }
                
        this.host = properties.getProperty("host");
        this.port = Integer.parseInt(properties.getProperty("port"));

        this.parseDuplicateNameTreatment(properties);
        this.parseHashKeyParameters(properties);
        this.parseRecordResultsCommandArguments(properties);
        this.parsePingParameters(properties);
    }
    
    private void parseDuplicateNameTreatment(Properties properties) throws Exception
    {
        String value = properties.getProperty("duplicateNameTreatment");
        
        // Matching is exact and case-sensitive, so a missing key or any other text, such as
        // "DisconnectOld", falls through to SHOWALL.
        if ("disconnectOld".equals(value))
        {
            this.duplicateNameTreatment = Config.DUPLICATENAMETREATMENT_DISCONNECTOLD;
            return;
        }
        
        if ("disconnectNew".equals(value))
        {
            this.duplicateNameTreatment = Config.DUPLICATENAMETREATMENT_DISCONNECTNEW;
            return;
        }
        
        this.duplicateNameTreatment = Config.DUPLICATENAMETREATMENT_SHOWALL;
    }
    
    private void parseHashKeyParameters(Properties properties) throws Exception
    {
        this.hashKey = properties.getProperty("hashKey");
        // hashKey is optional and becomes an empty string when absent, whereas extraKeyLength
        // below is required and throws when missing.
        if (this.hashKey == null)
        {
            this.hashKey = "";
        }

        this.extraKeyLength = Integer.parseInt(properties.getProperty("extraKeyLength"));
    }
    
    private void parseRecordResultsCommandArguments(Properties properties) throws Exception
    {
        // The property must hold JSON that decodes to a list; the cast to List<String> is
        // unchecked, so a wrong element type only fails later where an element is read.
        this.recordResultsCommandArguments = (List<String>) JsonEncoder.decode(properties.getProperty("recordResultsCommandArguments"));
    }

    private void parsePingParameters(Properties properties) throws Exception
    {
        // All three ping settings are required integers; checkSendPingInterval is also the
        // selector timeout in ConnectionsManager.run.
        this.checkSendPingInterval = Integer.parseInt(properties.getProperty("checkSendPingInterval"));
        this.noReceiveSendPingTime = Integer.parseInt(properties.getProperty("noReceiveSendPingTime"));
        this.maxWaitPongTime = Integer.parseInt(properties.getProperty("maxWaitPongTime"));
    }
}
