/*
 * ASN.1 pair of an object identifier and a value, read from and written back as a two-element
 * SEQUENCE.
 */
package app.x509;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class AttributeTypeAndValue extends ASN1Object
{
    private ASN1ObjectIdentifier type;
    private ASN1Encodable value;

    /**
     * Element 0 must be an ASN1ObjectIdentifier or the cast throws; element 1 is kept as whatever type it has.
     */
    private AttributeTypeAndValue(ASN1Sequence seq)
    {
        type = (ASN1ObjectIdentifier)seq.getObjectAt(0);
        value = seq.getObjectAt(1);
    }

    public static AttributeTypeAndValue getInstance(Object obj)
    {
        if (obj instanceof AttributeTypeAndValue)
        {
            return (AttributeTypeAndValue)obj;
        }

        // Any other non-null object must be accepted by ASN1Sequence.getInstance; unlike the other
        // getInstance methods here, null throws instead of returning null.
        if (obj != null)
        {
            return new AttributeTypeAndValue(ASN1Sequence.getInstance(obj));
        }

        throw new IllegalArgumentException("null value in getInstance()");
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector(2);

        v.add(type);
        v.add(value);

        // Re-encodes as DER from the two stored parts only, so any further elements of the parsed
        // sequence are not written back.
        return new DERSequence(v);
    }

    public ASN1ObjectIdentifier getType()
    {
        return type;
    }

    public ASN1Encodable getValue()
    {
        return value;
    }

}
