package com.lorlevik.infrastructure.cpm;

import com.lorlevik.infrastructure.TWXThingUtils;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

/**
 * Utilities for working with WR Resources.
 *
 */
public class CPMResourceUtils
{
    private static final String GET_PROVIDER_FROM_URN_SERVICE_NAME = "GetProviderFromUrn";
    private static final String URN_PARAMETER_NAME = "urn";
    private static final String CPM_RESOURCE_MANAGER_THING_NAME = "PTC.Resource.ResourceManager";
    private static final String RESOURCE_PROVIDER_CONFIGURATION_TABLE_NAME = "Resource Provider Configuration";
    private static final String CONNECTOR_PROPERTY_NAME = "Connector";
    
    /**
     * Get the resource provider thing for a resource URN.
     * 
     * @param resourceUrn the URN of the resource element
     * @return the resource provider thing
     * @throws Exception unhandled exception
     */
    public static Thing getResourceProvider(String resourceUrn) throws Exception
    {
        ValueCollection params = new ValueCollection();
        
        params.SetStringValue(URN_PARAMETER_NAME, resourceUrn);

        Thing t = TWXThingUtils.getThing(CPM_RESOURCE_MANAGER_THING_NAME, true);
        // The service is called with a single "urn" parameter. Its result table is expected to
        // carry the provider thing name in the "result" column of the first row.
        InfoTable infoTable = TWXThingUtils.runServiceAndRestoreContext(t, GET_PROVIDER_FROM_URN_SERVICE_NAME, params);
        
        ValueCollection row = infoTable.getFirstRow();
        // The returned name is resolved again through getThing, so the caller receives the Thing,
        // not its name.
        return TWXThingUtils.getThing(row.getStringValue("result"), true);
    }
    
    /**
     * Get the connector name from the resource provider.
     * @param resourceProvider the resource provider thing
     * @return the name of the connector
     */
    public static String getConnectorName(Thing resourceProvider)
    {
        // This reads the "Connector" field of the "Resource Provider Configuration" table. A
        // non-String value fails the cast with ClassCastException.
        return (String)resourceProvider.getConfigurationData().getValue(RESOURCE_PROVIDER_CONFIGURATION_TABLE_NAME, CONNECTOR_PROPERTY_NAME);
    }
}
