/*
 * Represents a name as an ASN.1 SEQUENCE of RelativeDistinguishedName entries, and instances are
 * built only through getInstance. Construction wraps each entry and keeps a DER sequence for
 * encoding. Equality, hashing and toString go to a NameStyle, by default one that hands the work
 * to BouncyCastle's BCStyle. The hash is computed once and then cached.
 */
package app.x509;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

import org.bouncycastle.asn1.x500.style.BCStyle;

import java.util.Enumeration;

public class X500Name
    extends ASN1Object
    implements org.bouncycastle.asn1.ASN1Choice
{
    /**
     * Each method rebuilds the name as a BouncyCastle X500Name from this object's encoding before
     * calling BCStyle.
     */
    private static NameStyle DEFAULT_STYLE = new NameStyle()
    {
        public boolean areEqual(X500Name name1, X500Name name2)
        {
            return BCStyle.INSTANCE.areEqual(org.bouncycastle.asn1.x500.X500Name.getInstance(name1), org.bouncycastle.asn1.x500.X500Name.getInstance(name2));
        }

        public int calculateHashCode(X500Name name)
        {
            return BCStyle.INSTANCE.calculateHashCode(org.bouncycastle.asn1.x500.X500Name.getInstance(name));
        }

        public String format(X500Name name)
        {
            return BCStyle.INSTANCE.toString(org.bouncycastle.asn1.x500.X500Name.getInstance(name));
        }
    };

    /**
     * hashComputed and hashValue cache the style hash; no method changes the name after
     * construction, so one computation serves every later call.
     */
    private boolean             hashComputed;
    private int                 hashValue;
    private DERSequence encoded;
    private NameStyle style;
    private RelativeDistinguishedName[] rdns;

    private X500Name(ASN1Sequence seq)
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
            return new X500Name(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        return encoded;
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        // Only another X500Name or an ASN1Sequence can compare equal; anything else is unequal.
        if (!(obj instanceof X500Name) && !(obj instanceof ASN1Sequence))
        {
            return false;
        }

        // A cheap comparison of encodings comes first; the style-based comparison runs only when
        // the encodings differ.
        ASN1Primitive derO = ((ASN1Encodable)obj).toASN1Primitive();

        if (this.toASN1Primitive().equals(derO))
        {
            return true;
        }

        try
        {
            // The other side is rebuilt as an X500Name so the style can compare parsed names, and
            // any failure in parsing or comparing counts as unequal.
            return style.areEqual(this, new X500Name(ASN1Sequence.getInstance(((ASN1Encodable)obj).toASN1Primitive())));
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
        // A shallow copy: callers can reorder the returned array without affecting this name, but
        // the entries are shared.
        return rdns.clone();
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
        ASN1Sequence seq)
    {
        this.style = style;
        this.rdns = new RelativeDistinguishedName[seq.size()];

        boolean derEncoded = true;
        int index = 0;

        for (Enumeration e = seq.getObjects(); e.hasMoreElements();)
        {
            Object          o = e.nextElement();
            RelativeDistinguishedName      rdn = RelativeDistinguishedName.getInstance(o);

            // Stays true only if every element was already a RelativeDistinguishedName, so that
            // getInstance returned it unchanged. Elements parsed from raw ASN.1 get new wrappers,
            // which turns the flag false, and the encoding is then rebuilt from rdns.
            derEncoded &= (rdn == o);
            rdns[index++] = rdn;
        }

        if (derEncoded)
        {
            this.encoded = DERSequence.convert(seq);
        }
        else
        {
            this.encoded = new DERSequence(rdns);
        }
    }
}
