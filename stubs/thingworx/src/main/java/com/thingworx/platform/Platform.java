/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.platform;

import com.thingworx.datashape.DataShape;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.security.context.SecurityContext;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingTemplateManager;
import com.thingworx.things.Thing;
import com.thingworx.things.repository.FileRepositoryThing;
import com.thingworx.thingtemplates.ThingTemplate;
import com.thingworx.types.BaseTypes;
import com.thingworx.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The host's start: platform data shapes, the SystemRepository, the HTTP connector MBean, extension import. */
public final class Platform {
    private Platform() {
    }

    /** Registers the platform's data shapes and SystemRepository, and the HTTP connector MBean on the port. */
    public static void start(File repositoryRoot, int httpPort) throws Exception {
        registerDataShape("GenericStringList", "item");
        registerDataShape("KeyValuePair", "key", "value");
        registerDataShape("RootEntityList", "name", "description");
        repositoryRoot.mkdirs();
        ThingManager.getInstance().register(new FileRepositoryThing("SystemRepository", repositoryRoot.getAbsolutePath()));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName connector = new ObjectName("Catalina:type=Connector,port=" + httpPort);
        if (!server.isRegistered(connector)) {
            server.registerMBean(new ConnectorMBean(), connector);
        }
    }

    /** The thread acts as the user from now on. */
    public static void runAs(String user) {
        ThreadLocalContext.setSecurityContext(SecurityContext.createUserContext(user));
    }

    private static void registerDataShape(String name, String... stringFields) {
        DataShapeDefinition definition = new DataShapeDefinition();
        for (String field : stringFields) {
            definition.addFieldDefinition(new FieldDefinition(field, BaseTypes.STRING));
        }
        DataShapeManager.getInstance().register(new DataShape(name, definition));
    }

    /** Imports an extension's metadata.xml: its data shapes, and its thing templates with the class of their thing package. */
    @SuppressWarnings("unchecked")
    public static void importExtension(InputStream metadata) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(metadata);
        NodeList shapes = document.getElementsByTagName("DataShape");
        for (int i = 0; i < shapes.getLength(); i++) {
            Element shape = (Element) shapes.item(i);
            DataShapeDefinition definition = new DataShapeDefinition();
            NodeList fields = shape.getElementsByTagName("FieldDefinition");
            for (int f = 0; f < fields.getLength(); f++) {
                Element field = (Element) fields.item(f);
                definition.addFieldDefinition(new FieldDefinition(field.getAttribute("name"), BaseTypes.valueOf(field.getAttribute("baseType"))));
            }
            DataShapeManager.getInstance().register(new DataShape(shape.getAttribute("name"), definition));
        }
        Map<String, String> packageClasses = new HashMap<>();
        NodeList packages = document.getElementsByTagName("ThingPackage");
        for (int i = 0; i < packages.getLength(); i++) {
            Element thingPackage = (Element) packages.item(i);
            packageClasses.put(thingPackage.getAttribute("name"), thingPackage.getAttribute("className"));
        }
        NodeList templates = document.getElementsByTagName("ThingTemplate");
        for (int i = 0; i < templates.getLength(); i++) {
            Element template = (Element) templates.item(i);
            Class<?> thingClass = Class.forName(packageClasses.get(template.getAttribute("thingPackage")));
            ThingTemplateManager.getInstance().register(new ThingTemplate(template.getAttribute("name"), (Class<? extends Thing>) thingClass));
        }
    }

    /** The HTTP connector as the platform's web server registers it: attributes protocol and scheme. */
    private static final class ConnectorMBean implements DynamicMBean {
        /**
         * Only protocol and scheme are exposed. Tomcat's own Connector MBean under this name also
         * carries attributes such as port and secure; asking for those here throws
         * AttributeNotFoundException.
         */
        private final Map<String, String> attributes = Map.of("protocol", "HTTP/1.1", "scheme", "http");

        @Override
        public Object getAttribute(String name) throws AttributeNotFoundException {
            if (!attributes.containsKey(name)) {
                throw new AttributeNotFoundException(name);
            }
            return attributes.get(name);
        }

        @Override
        public void setAttribute(Attribute attribute) {
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public AttributeList getAttributes(String[] names) {
            AttributeList list = new AttributeList();
            for (String name : names) {
                if (attributes.containsKey(name)) {
                    list.add(new Attribute(name, attributes.get(name)));
                }
            }
            return list;
        }

        @Override
        public AttributeList setAttributes(AttributeList list) {
            return new AttributeList();
        }

        @Override
        public Object invoke(String action, Object[] params, String[] signature) {
            throw new UnsupportedOperationException(action);
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            MBeanAttributeInfo[] infos = attributes.keySet().stream()
                    .map(name -> new MBeanAttributeInfo(name, "java.lang.String", name, true, false, false)).toArray(MBeanAttributeInfo[]::new);
            return new MBeanInfo(getClass().getName(), "HTTP connector", infos, null, null, null);
        }
    }
}
