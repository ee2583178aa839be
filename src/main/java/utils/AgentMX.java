/*
 * Lets a subclass become a JMX bean with little code: registerAgent puts the object on the
 * platform MBean server under the given name, and the server then calls getMBeanInfo,
 * getAttribute(s) and invoke on it. The description is rebuilt from buildAttributes and
 * buildOperations on every getMBeanInfo, so a subclass overrides those together with getAttribute
 * for the names it lists. Writes are refused or ignored, and unregisterAgent needs the same name
 * string to remove the bean.
 */
package utils;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

/**
 * Base for objects managed through JMX: a read-only DynamicMBean registered on the platform MBean
 * server. Subclasses describe their attributes and operations and answer getAttribute; invoke
 * calls the public method that has the operation's name.
 */
public abstract class AgentMX implements DynamicMBean {

    /**
     * getClass gives the runtime class, so this holds the subclass's name even though the field is
     * set in this base class; every description and error message uses it.
     */
    protected String dClassName = this.getClass().getName();

    public void registerAgent(String objName) throws MalformedObjectNameException,
            InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
        // The ObjectName constructor rejects a malformed string, and registering under a name
        // already in use throws InstanceAlreadyExistsException.
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(objName));
    }

    public void unregisterAgent(String objName) throws MalformedObjectNameException,
            InstanceNotFoundException, MBeanRegistrationException {
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(objName));
    }

    protected MBeanAttributeInfo[] buildAttributes() {
        return new MBeanAttributeInfo[0];
    }

    protected MBeanOperationInfo[] buildOperations() {
        return new MBeanOperationInfo[0];
    }

    public MBeanInfo getMBeanInfo() {
        // The two null arrays mean no constructors and no notifications are advertised.
        return new MBeanInfo(dClassName, "Management interface of " + dClassName, buildAttributes(), null,
                buildOperations(), null);
    }

    public Object getAttribute(String attribute_name) throws AttributeNotFoundException, MBeanException,
            ReflectionException {
        throw new AttributeNotFoundException("Cannot find " + attribute_name + " attribute in " + dClassName);
    }

    public AttributeList getAttributes(String[] attributeNames) {
        AttributeList list = new AttributeList();
        for (String name : attributeNames) {
            try {
                // The subclass's getAttribute is called once per name; with the base version every
                // name throws, so the list comes back empty.
                list.add(new Attribute(name, getAttribute(name)));
            } catch (Exception ex) {
                // an attribute that can't be read is left out of the list
            }
        }
        return list;
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException("The attributes of " + dClassName + " are read-only");
    }

    public AttributeList setAttributes(AttributeList attributes) {
        // An empty result tells the caller that none of the requested attributes was set.
        return new AttributeList();
    }

    public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException,
            ReflectionException {
        if (operationName == null) {
            throw new RuntimeOperationsException(new IllegalArgumentException("Operation name cannot be null"),
                    "Cannot invoke a null operation in " + dClassName);
        }
        try {
            // Only a public no-argument method of the runtime class or its supertypes is found,
            // and params and signature take no part, so an operation named "reset" runs reset() on
            // this object.
            return this.getClass().getMethod(operationName).invoke(this);
        } catch (NoSuchMethodException ex) {
            throw new ReflectionException(ex, "Cannot find the operation " + operationName + " in " + dClassName);
        } catch (IllegalAccessException ex) {
            throw new ReflectionException(ex, "Cannot invoke " + operationName + " in " + dClassName);
        } catch (InvocationTargetException ex) {
            // The method's own exception travels inside MBeanException, e.g. an
            // IllegalStateException becomes its target; an Error is wrapped together with its
            // InvocationTargetException.
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw new MBeanException((Exception) cause);
            }
            throw new MBeanException(ex);
        }
    }
}
