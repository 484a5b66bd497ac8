package app.x509;

import T3.d0_2;
import T3.e_2;
import T3.n_2;
import T3.t_2;
import T3.u_2;

import h4.b_2;

import java.util.Enumeration;

public class X500Name
    extends n_2
    implements T3.d_2
{
    /**
     * Names built through getInstance always use this style.
     */
    private static NameStyle DEFAULT_STYLE = b_2.O;

    /**
     * hashValue is computed on the first hashCode call and reused afterwards; hashComputed marks
     * whether it has been set.
     */
    private boolean             hashComputed;
    private int                 hashValue;
    private d0_2 encoded;
    private NameStyle style;
    private RelativeDistinguishedName[] rdns;

    private X500Name(u_2 seq)
    {
        this(DEFAULT_STYLE, seq);
    }

    public static X500Name getInstance(
        Object  obj)
    {
        if (obj instanceof X500Name)
        {
            return (X500Name)obj;
        }
        if (obj != null)
        {
            return new X500Name(u_2.r(obj));
        }

        return null;
    }

    @Override
    public t_2 c()
    {
        return encoded;
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        // Only another X500Name or a u_2 can compare equal; anything else is unequal.
        if (!(obj instanceof X500Name) && !(obj instanceof u_2))
        {
            return false;
        }

        t_2 derO = ((e_2)obj).c();

        // Identical encodings short-circuit. Otherwise the style decides, and any failure
        // converting the other object counts as unequal.
        if (this.c().l(derO))
        {
            return true;
        }

        try
        {
            return style.areEqual(this, new X500Name(u_2.r(((e_2)obj).c())));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public int hashCode()
    {
        if (hashComputed)
        {
            return hashValue;
        }

        hashComputed = true;

        hashValue = style.calculateHashCode(this);

        return hashValue;
    }

    public RelativeDistinguishedName[] getRDNs()
    {
        // The array is copied so callers cannot replace entries, but the RelativeDistinguishedName
        // objects themselves are shared.
        return (RelativeDistinguishedName[])rdns.clone();
    }
    /**
     * Return a String representation of this names values.
     *
     * @return a String representing the value of this name.
     */
    public String toString()
    {
        return style.format(this);
    }

    private X500Name(
        NameStyle style,
        u_2 seq)
    {
        this.style = style;
        // The array length is fixed by seq.size(), and index fills it in order.
        this.rdns = new RelativeDistinguishedName[seq.size()];

        boolean derEncoded = true;
        int index = 0;

        for (Enumeration e = seq.t(); e.hasMoreElements();)
        {
            Object          o = e.nextElement();
            RelativeDistinguishedName      rdn = RelativeDistinguishedName.getInstance(o);

            // Stays true only if every element already was a RelativeDistinguishedName. In that
            // case the input sequence becomes the encoding; otherwise a new one is built from the
            // converted array.
            derEncoded &= (rdn == o);
            rdns[index++] = rdn;
        }

        if (derEncoded)
        {
            this.encoded = d0_2.v(seq);
        }
        else
        {
            this.encoded = new d0_2(rdns);
        }
    }
}
