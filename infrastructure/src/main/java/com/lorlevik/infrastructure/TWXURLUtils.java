package com.lorlevik.infrastructure;

import com.thingworx.entities.RootEntity;
import com.thingworx.system.managers.MediaEntityManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;

import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.ReflectionException;

public class TWXURLUtils {
    /**
     * Static fields for thing name and property for base url override
     */
    public static final String BASE_URL_OVERRIDE_THING_NAME = "PTC.ThingWorxBaseURL";
    public static final String BASE_URL_OVERRIDE_PROPERTY_NAME = "baseURL";

    /**
     * Hide constructor for utility class.
     */
    private TWXURLUtils() { 
    	// no instances of class
    }

    /**
     * Get the url of a ThingWorx media entity.
     * @param baseURL the base URL of the ThingWorx server (e.g. http://localhost:9068/Thingworx)
     * @param mediaName the name of the media entity to URL for
     * @return the URL
     * @throws UnsupportedEncodingException if the system does not support UTF-8
     */
    public static String getMediaURL(String baseURL, String mediaName) throws UnsupportedEncodingException {
        // Unlike getMediaEntityURL, this does not check that the media entity exists.
        return baseURL + "/MediaEntities/" + urlEncode(mediaName);
    }

    /**
     * Get the URL of a mashup with additional URL parameters overrides.
     * @param baseURL the base URL of the ThingWorx server (e.g. http://localhost:9068/Thingworx)
     * @param mashupName the name of the mashup
     * @param mashupParameters a map of parameter names to parameter values
     * @return the URL
     * @throws UnsupportedEncodingException if the system does not support UTF-8
     */
    public static String getMashupURL(String baseURL, String mashupName, Map<String, String> mashupParameters) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder(baseURL);
        result.append("/Mashups/").append(urlEncode(mashupName));
        Iterator<Map.Entry<String, String>> iterator = mashupParameters.entrySet().iterator();
        // The first parameter gets '?' and later ones get '&'. An empty map adds no '?'. Parameter
        // order follows the map's iteration order.
        if (iterator.hasNext()) {
            result.append('?');
            appendMashupParameter(result, iterator.next());
        }
        while (iterator.hasNext()) {
            result.append('&');
            appendMashupParameter(result, iterator.next());
        }
        return result.toString();
    }

    public static String urlEncode(String value) throws UnsupportedEncodingException {
        //This is how to escape elements that Java considers not safe ...
        String result = URLEncoder.encode(value, "UTF-8");
        // URLEncoder does form encoding and turns spaces into "+". A literal "+" in the input is
        // already "%2B", so this only changes encoded spaces: "a b+c" becomes "a+b%2Bc", then
        // "a%20b%2Bc".
        result = result.replaceAll("\\+","%20");
        // URLEncoder escapes ! ' ( ) and ~. This line and the next four put those characters back
        // unescaped. URLEncoder writes uppercase hex, so these patterns match its output.
        result = result.replaceAll("\\%21","!");
        result = result.replaceAll("\\%27","'");
        result = result.replaceAll("\\%28","(");
        result = result.replaceAll("\\%29",")");
        result = result.replaceAll("\\%7E","~");
        return result;
    }

    /**
     * Key and value are both encoded with urlEncode, so a space becomes %20 in either one.
     */
    private static void appendMashupParameter(StringBuilder result, Map.Entry<String, String> param) throws UnsupportedEncodingException {
        String key = urlEncode(param.getKey());
        String value = urlEncode(param.getValue());
        result.append(key).append('=').append(value);
    }

    /**
     * Get the base URL of the ThingWorx server.
     * @param configurationThingName the name of the configuration Thing
     * @return the base URL
     * @throws UnknownHostException unknown host
     * @throws MalformedObjectNameException malformed object name
     * @throws AttributeNotFoundException attribute not found
     * @throws InstanceNotFoundException instance not found
     * @throws MBeanException MBean exception
     * @throws ReflectionException reflection Exception
     * @deprecated use getBaseURL() that doesn't require thing name.
     */
    @Deprecated
	public static String getBaseURL(String configurationThingName) throws UnknownHostException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
        return detectBaseURL(configurationThingName);
    }
    
	/**
     * Get the base URL of the ThingWorx server.
     * @return the base URL
     * @throws Exception generic exception
     */
	public static String getBaseURL() throws Exception {
	    return detectBaseURL(BASE_URL_OVERRIDE_THING_NAME);
    }

	private static String detectBaseURL(String configurationThingName) throws UnknownHostException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
        // First see if there is a configuration thing in the system that tell us what the base URL is.
        String baseURL = null;

        // A null name skips the override entirely and always uses MBean detection.
        if (configurationThingName != null) {
            Thing t = ThingManager.getInstance().getEntityDirect(configurationThingName);
            if (t != null) {
                try {
                    // Any failure reading the override property is swallowed and detection falls
                    // back to the MBean lookup below.
                    baseURL = TWXThingUtils.getStringProperty(t, BASE_URL_OVERRIDE_PROPERTY_NAME);
                } catch (Exception ex) {
                }
            }
        }

        // If baseURL is non-null then it's what we want.
        if (baseURL != null) {
            return baseURL;
        }


        // Otherwise build it from the HTTP/1.1 connector registered in the platform MBean server
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	    Set<ObjectName> objs = mbs.queryNames(new ObjectName("*:type=Connector,*"),
	              Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
	    String hostname = InetAddress.getLocalHost().getCanonicalHostName();

        // next() throws NoSuchElementException when no HTTP/1.1 connector is registered. When
        // there are several, the Set's iteration order decides which one is used.
        ObjectName obj = objs.iterator().next();
        String scheme = mbs.getAttribute(obj, "scheme").toString();
        // The port comes from the connector's ObjectName key "port", not from an MBean attribute.
        String port = obj.getKeyProperty("port");

        // The host is the canonical name of the local machine, not the name a client used. The
        // context path is always "/Thingworx".
        return scheme + "://" + hostname + ":" + port + "/Thingworx";
	}

    /**
     * Generates URL for the media entity
     *
     * @param mediaEntityName    Name of MediaEntity
     * @param includeServerDomain Boolean flag to include server domain in URL
     * @return Media Entity URL
     * @throws Exception Returns exception during call to getBaseURL
     */
    public static String getMediaEntityURL(String mediaEntityName, boolean includeServerDomain) throws Exception {
        MediaEntityManager mediaEntityManager = MediaEntityManager.getInstance();

        RootEntity existingEntity = mediaEntityManager.getEntity(mediaEntityName);

        // This returns null for an unknown entity before any base URL lookup, so
        // includeServerDomain has no effect in that case.
        if (existingEntity == null) {
            return null;
        }

        String relativeURL = "/MediaEntities/" + TWXURLUtils.urlEncode(mediaEntityName);

        if (includeServerDomain) {
            String baseURL = TWXURLUtils.getBaseURL();

            return baseURL + relativeURL;
        } else {
            return  relativeURL;
        }
    }
}
