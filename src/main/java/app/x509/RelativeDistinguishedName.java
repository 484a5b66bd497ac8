package app.x509;

import T3.n_2;
import T3.t_2;
import T3.w_2;

public class RelativeDistinguishedName
    extends n_2
{
    private w_2 values;

    private RelativeDistinguishedName(w_2 set)
    {
        values = set;
    }

    /**
     * Null input yields null rather than an exception, and an existing instance is returned
     * unchanged.
     */
    public static RelativeDistinguishedName getInstance(Object obj)
    {
        if (obj instanceof RelativeDistinguishedName)
        {
            return (RelativeDistinguishedName)obj;
        }

        if (obj != null)
        {
            return new RelativeDistinguishedName(w_2.s(obj));
        }

        return null;
    }

    @Override
    public t_2 c()
    {
        return this.values;
    }

    /**
     * Returns null for an empty set; otherwise only the entry at index 0, even when the set holds
     * more.
     */
    public  AttributeTypeAndValue getFirst()
    {
        if (values.size() == 0)
        {
            return null;
        }
        return AttributeTypeAndValue.getInstance(values.t(0));
    }

    /**
     * Builds a new array on every call, converting each entry in set order.
     */
    public AttributeTypeAndValue[] toArray()
    {
        AttributeTypeAndValue[] tmp = new AttributeTypeAndValue[values.size()];

        for (int i = 0; i != tmp.length; i++)
        {
            tmp[i] = AttributeTypeAndValue.getInstance(values.t(i));
        }

        return tmp;
    }

    /**
     * True only for two or more entries.
     */
    public boolean isMultiValued()
    {
        return values.size() > 1;
    }

    public int size()
    {
        return this.values.size();
    }

}
