/*
 * Wraps an ASN.1 SET whose elements are read as AttributeTypeAndValue entries; the set itself
 * serves as the encoding.
 */
package app.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;

public class RelativeDistinguishedName
    extends ASN1Object
{
    private ASN1Set values;

    private RelativeDistinguishedName(ASN1Set set)
    {
        values = set;
    }

    public static RelativeDistinguishedName getInstance(Object obj)
    {
        if (obj instanceof RelativeDistinguishedName)
        {
            return (RelativeDistinguishedName)obj;
        }

        if (obj != null)
        {
            return new RelativeDistinguishedName(ASN1Set.getInstance(obj));
        }

        // Null input returns null instead of throwing.
        return null;
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        return this.values;
    }

    /**
     * Returns null for an empty set; otherwise it parses element 0 again on each call.
     */
    public  AttributeTypeAndValue getFirst()
    {
        if (values.size() == 0)
        {
            return null;
        }
        return AttributeTypeAndValue.getInstance(values.getObjectAt(0));
    }

    public AttributeTypeAndValue[] toArray()
    {
        // Each element is parsed again on every call, so the array holds new wrapper objects
        // unless the set already holds AttributeTypeAndValue instances.
        AttributeTypeAndValue[] tmp = new AttributeTypeAndValue[values.size()];

        for (int i = 0; i != tmp.length; i++)
        {
            tmp[i] = AttributeTypeAndValue.getInstance(values.getObjectAt(i));
        }

        return tmp;
    }

    public boolean isMultiValued()
    {
        return values.size() > 1;
    }

    public int size()
    {
        return this.values.size();
    }

}
