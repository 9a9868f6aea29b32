/*
 * Picks the protocol version string to send for each kind of XSI command, based on the server's
 * BroadWorks release and the commands it reports as patched. reconfigure derives six flags from
 * the major and minor version numbers and from the patch lists of the enterprise and group
 * directory URIs. The version getters read those flags, while the UVS, persona and mobility
 * getters return fixed values. Until reconfigure runs, every flag is false, so the flag-based
 * getters fall back to 20.0.
 */
package com.belrito.android.xsilibrary.http;

import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.PatchedCommand;
import com.belrito.android.xsilibrary.core.PatchedCommandVersion;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

public class BroadWorksProtocolVersion {
    
    /**
     * Baseline version, returned whenever the matching advanced flag is off.
     */
    private static final String SUPPORTED_BW_SERVER_VERSION = "20.0";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_BELOW_20 = "19.0";
    
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_PERSONA_MANAGEMENT = "21.0";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_UVS = "21.0";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_DIRECTORY_COMMANDS = "21.2";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_PROFILE = "21.7";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_DEVICE_PROPERTIES = "21.1";	
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_ABOVE_20 = "20.0";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_FULLNAME_SEARCH = "21.5";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_FULLNAME_SEARCH_R22 = "22.0";
    
    private boolean useAdvancedEnterpriseDirectoryVersion = false;
    private boolean useAdvancedGroupsVersion = false;
    private boolean useAdvancedDeviceVersion = false;
    private boolean useAdvancedProfileVersion = false;
    private boolean hasEnterpriseDirectorySupportForSearchByFullName = false;
    private boolean isMajorVersion22orAbove = false;

    public String getSupportedServerVersion()
    {
        return BroadWorksProtocolVersion.SUPPORTED_BW_SERVER_VERSION;
    }

    public String getVersionForUVS()
    {
        return BroadWorksProtocolVersion.SUPPORTED_BW_SERVER_VERSION_FOR_UVS;
    }

    public String getVersionForPersonaManagement()
    {
    	return BroadWorksProtocolVersion.SUPPORTED_BW_SERVER_VERSION_FOR_PERSONA_MANAGEMENT;
    }

    public String getVersionForDevices()
    {
    	// 21.1 once reconfigure has seen release 21.1 or later, otherwise the 20.0 baseline.
    	return this.useAdvancedDeviceVersion ? BroadWorksProtocolVersion.SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_DEVICE_PROPERTIES : BroadWorksProtocolVersion.SUPPORTED_BW_SERVER_VERSION;
    }

    public String getVersionForProfile()
    {
    	// 21.7 only for release 21.7 or later; for example, 21.6 still gets 20.0.
    	return this.useAdvancedProfileVersion ? BroadWorksProtocolVersion.SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_PROFILE : BroadWorksProtocolVersion.SUPPORTED_BW_SERVER_VERSION;
    }

    /**
     * The caller decides which side of release 20 it is on: true gives 20.0 and false gives 19.0.
     */
    public String getVersionForMobility(boolean isAbove20)
    {
        return isAbove20 ? SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_ABOVE_20 : SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_BELOW_20;
    }

    /**
     * Only the ENTERPRISE type can get more than 20.0; groups and every other type always get the
     * baseline. The checks run from newest to oldest, so the highest applicable version wins. For
     * example, release 21.3 has the advanced flag but not full-name search and gets 21.2; the same
     * release with a 21.5 enterprise patch gets 21.5; any 22.x gets 22.0.
     */
    public String getDirectoryVersion(SubDirectoryTypes dirType)
    {
    	if (this.isMajorVersion22orAbove && SubDirectoryTypes.ENTERPRISE == dirType)
        	return SUPPORTED_BW_SERVER_VERSION_FOR_FULLNAME_SEARCH_R22;
        else
	        if (this.hasEnterpriseDirectorySupportForSearchByFullName && SubDirectoryTypes.ENTERPRISE == dirType)
	        	return SUPPORTED_BW_SERVER_VERSION_FOR_FULLNAME_SEARCH;
	        else
	        	return this.useAdvancedEnterpriseDirectoryVersion && SubDirectoryTypes.ENTERPRISE == dirType ? SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_DIRECTORY_COMMANDS : SUPPORTED_BW_SERVER_VERSION;
    }

    public boolean hasEnterpriseDirectorySupportForSearchByFullName() { return this.hasEnterpriseDirectorySupportForSearchByFullName; }

    /**
     * Every flag is built in a local and assigned only at the end, so each call fully replaces the
     * previous state instead of adding to it. bwVersion must be non-null because it is
     * dereferenced at once.
     */
    public void reconfigure(BroadWorksVersion bwVersion)
    {
        boolean useAdvancedEnterpriseDirectoryVersion = false;
        boolean useAdvancedGroupsVersion = false;
        boolean hasEnterpriseDirectorySupportForSearchByFullName = false;
        boolean isMajorVersion22orAbove = false;

        boolean useAdvancedDeviceVersion = false;
        boolean useAdvancedProfileVersion = false;

        if ( bwVersion.getMajorVersion() > 21 )
        {
        	isMajorVersion22orAbove = true;
        }

        // Release 21.4 gives false, while 21.5 and any 22.x give true.
        if ( ( bwVersion.getMajorVersion() > 21 ) ||
             ( bwVersion.getMajorVersion() == 21 && bwVersion.getMinorVersion() >= 5 ) )
        {
            hasEnterpriseDirectorySupportForSearchByFullName = true;
        }

        // minor > 1 means release 21.2 and above.
        if ( ( bwVersion.getMajorVersion() > 21 ) ||
             ( bwVersion.getMajorVersion() == 21 && bwVersion.getMinorVersion() > 1 ) )
        {
            useAdvancedEnterpriseDirectoryVersion = true;
            useAdvancedGroupsVersion = true;
        }

        // minor > 6 means release 21.7 and above.
        if ( ( bwVersion.getMajorVersion() > 21 ) ||
             ( bwVersion.getMajorVersion() == 21 && bwVersion.getMinorVersion() > 6 ) )
        {
            useAdvancedProfileVersion = true;
        }

        // minor > 0 means release 21.1 and above.
        if ( ( bwVersion.getMajorVersion() > 21 ) ||
             ( bwVersion.getMajorVersion() == 21 && bwVersion.getMinorVersion() > 0 ) )
        {
            useAdvancedDeviceVersion = true;
        }

        // read the CommandIntroducedInPatchVersion information and set properly all directories versions.
        for (PatchedCommand patchedCommand : bwVersion.getPatchedCommands())
        {
            // The patch list can only turn flags on, never off, so an older release can still gain
            // the enterprise features. The URI must match the template string exactly.
            if (patchedCommand.getUri().equals("/v2.0/user/%userid%/directories/enterprise" ))
            {
                for(PatchedCommandVersion patchedCommandVersion : patchedCommand.getCommandVersions())
                {
                    // Any patch version value other than 21.2 or 21.5 is ignored.
                    if (patchedCommandVersion.getValue().equals("21.2" ))
                    {
                        useAdvancedEnterpriseDirectoryVersion = true;
                    }

                    if (patchedCommandVersion.getValue().equals("21.5" ))
                    {
                        hasEnterpriseDirectorySupportForSearchByFullName = true;
                    }
                }
            } else if (patchedCommand.getUri().equals("/v2.0/user/%userid%/directories/group"))
            {
                for(PatchedCommandVersion patchedCommandVersion : patchedCommand.getCommandVersions())
                {
                    if (patchedCommandVersion.getValue().equals("21.2" ))
                    {
                        useAdvancedGroupsVersion = true;
                    }
                }
            }
        }

        this.useAdvancedEnterpriseDirectoryVersion = useAdvancedEnterpriseDirectoryVersion;
        this.useAdvancedGroupsVersion = useAdvancedGroupsVersion;
        this.hasEnterpriseDirectorySupportForSearchByFullName = hasEnterpriseDirectorySupportForSearchByFullName;
        this.isMajorVersion22orAbove = isMajorVersion22orAbove;

        this.useAdvancedDeviceVersion = useAdvancedDeviceVersion;
        this.useAdvancedProfileVersion = useAdvancedProfileVersion;
    }
}
