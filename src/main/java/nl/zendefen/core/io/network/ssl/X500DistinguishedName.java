/*
 * Splits an X.500 distinguished name string into an ordered list of key/value components and looks
 * them up by key. fromString is the only parser, and fromPrincipal feeds it the name of an
 * X500Principal. Lookups compare keys ignoring case and keep input order, so the first match wins
 * when a key repeats. toString joins the components back together with commas.
 */
package nl.zendefen.core.io.network.ssl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

public class X500DistinguishedName 
{
    public static class Component 
    {
        public final String key;
        public final String value;
        
        public Component(String key, String value)
        {
            this.key = Objects.requireNonNull(key);
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public String toString()
        {
            return String.format("%s=%s", key, value);
        }
    }
    
    public static final String KEY_ORGANIZATIONAL_UNIT = "OU";
    public static final String KEY_COMMON_NAME = "CN";
    public static final String KEY_EMAIL = "E";
    /**
     * Filled only by fromString, in input order, and may include components with an empty key or
     * value.
     */
    private List<Component> components;
        
    private X500DistinguishedName()
    {
        components = new ArrayList<>();
    }
    
    public static X500DistinguishedName fromString(String str)
    {
        Objects.requireNonNull(str);
        X500DistinguishedName dn = new X500DistinguishedName();
        
        // Parse parameters from string.
        {
            // inPar is true between double quotes, where '=' and ',' count as plain text and the
            // quotes themselves are dropped; readingVal moves characters from the key buffer to
            // the value buffer once an unquoted '=' is seen.
            boolean inPar = false;
            boolean readingVal = false;
            
            int len = str.length();
            StringBuilder keyBuf = new StringBuilder();
            StringBuilder valBuf = new StringBuilder();
            
            // Note: a backslash takes the next character literally (e.g. \" or \,).
            for(int pos = 0; pos < len; ++pos)
            {
                char c = str.charAt(pos);
                if(c == '\\' && pos + 1 < len)
                {
                    (readingVal ? valBuf : keyBuf).append(str.charAt(++pos));
                    continue;
                }
                if(inPar)
                {
                    if(c == '"')
                    {
                        inPar = false;
                    }
                    else
                    {
                        if(readingVal)
                        {
                            valBuf.append(c);
                        }
                        else
                        {
                            keyBuf.append(c);
                        }
                    }
                }
                else
                {
                    if(c == '"')
                    {
                        // Start of quoted text.
                        inPar = true;
                    }
                    else if(c == '=')
                    {
                        // End of key, start of value.
                        readingVal = true;
                    }
                    else if(c == ',')
                    {
                        // Next component.
                        dn.components.add(new Component(keyBuf.toString(), valBuf.toString()));
                        // Both buffers are emptied and readingVal cleared so that the next
                        // characters start a new key.
                        keyBuf.delete(0, keyBuf.length());
                        valBuf.delete(0, valBuf.length());
                        readingVal = false;
                    }
                    else
                    {
                        if(readingVal)
                        {
                            valBuf.append(c);
                        }
                        else
                        {
                            keyBuf.append(c);
                        }
                    }
                }
            }
            
            // The last component has no trailing comma, so it is added here if any key text was
            // read; for CN=host,OU="a,b" the result is CN=host and OU=a,b. An empty string gives
            // no components, but every unquoted comma adds one even with empty buffers, so
            // CN=a,,OU=b has an empty middle component.
            if(keyBuf.length() > 0)
            {
                dn.components.add(new Component(keyBuf.toString(), valBuf.toString()));
            }
        }
        
        return dn;
    }
    
    
    public static X500DistinguishedName fromPrincipal(X500Principal pr)
    {
        Objects.requireNonNull(pr);
        // getName() returns the RFC 2253 form, which separates components with commas and no
        // spaces; the email address attribute is given the key E.
        return fromString(pr.getName(X500Principal.RFC2253,
                Collections.singletonMap("1.2.840.113549.1.9.1", KEY_EMAIL)));
    }
    
    
    /**
     * Returns the first component whose key matches ignoring case, or null; "cn" finds a component
     * stored as CN.
     */
    public Component getFirstComponent(String key)
    {
        Objects.requireNonNull(key);
        
        Iterator<Component> it = components.iterator();
        while(it.hasNext())
        {
            Component c = it.next();
            if(c.key.equalsIgnoreCase(key))
            {
                return c;
            }
        }
        return null;
    }
    
    
    public String getFirstComponentValue(String key)
    {
        Component comp = getFirstComponent(key);
        return comp == null ? null : comp.value;
    }
    
    
    /**
     * Returns a new list, which is empty when nothing matches, so changing it does not alter this
     * name.
     */
    public List<Component> getComponentsOfType(String key)
    {
        Objects.requireNonNull(key);
        
        List<Component> values = new ArrayList<>();
        for(Component c : components)
        {
            if(c.key.equalsIgnoreCase(key))
            {
                values.add(c);
            }
        }
        
        return values;
    }
    
    
    public String getCommonName() 
    {
        return getFirstComponentValue(KEY_COMMON_NAME);
    }
    
    
    public String getOrganizationalUnit() 
    {
        return getFirstComponentValue(KEY_ORGANIZATIONAL_UNIT);
    }
    
    
    public String getEmailAddress() 
    {
        return getFirstComponentValue(KEY_EMAIL);
    }


    @Override
    public String toString()
    {
        // Each component prints as key=value with no quoting, and the components are joined by
        // commas.
        return String.join(",", components.stream().map(current -> current.toString()).collect(Collectors.toList()));
    }
}
