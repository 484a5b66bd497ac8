package app.x509;

import T3.d0_2;
import T3.e_2;
import T3.f_2;
import T3.n_2;
import T3.o_2;
import T3.t_2;
import T3.u_2;

public class AttributeTypeAndValue extends n_2
{
    private o_2 type;
    private e_2 value;

    /**
     * Element 0 must be an o_2 or the cast throws; element 1 is kept as whatever type it has.
     */
    private AttributeTypeAndValue(u_2 seq)
    {
        type = (o_2)seq.s(0);
        value = seq.s(1);
    }

    /**
     * An existing instance is returned as is. Null throws here, while the other getInstance
     * methods in this package return null.
     */
    public static AttributeTypeAndValue getInstance(Object obj)
    {
        if (obj instanceof AttributeTypeAndValue)
        {
            return (AttributeTypeAndValue)obj;
        }

        if (obj != null)
        {
            return new AttributeTypeAndValue(u_2.r(obj));
        }

        throw new IllegalArgumentException("null value in getInstance()");
    }

    @Override
    public t_2 c()
    {
        // Type is added before value, so the encoding keeps that order.
        f_2 v = new f_2(2);

        v.a(type);
        v.a(value);

        return new d0_2(v);
    }

    public o_2 getType()
    {
        return type;
    }

    public e_2 getValue()
    {
        return value;
    }

}
