/*
 * Gives a distinguished-name entry's attribute type as an ObjectId and its value as an
 * Asn1Element.
 */
package renralia;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * One type=value pair of a distinguished name (BouncyCastle's AttributeTypeAndValue).
 */
public final class NameAttribute {
	private final AttributeTypeAndValue attribute;

	/**
	 * Keeps the BouncyCastle pair as given; each getter builds a new wrapper on every call.
	 */
	public NameAttribute(final AttributeTypeAndValue attribute) {
		this.attribute = attribute;
	}

	public final ObjectId getType() {
		return new ObjectId(attribute.getType());
	}

	public final Asn1Element getValue() {
		return Asn1Object.wrap(attribute.getValue());
	}
}
