package seltato;

import java.text.ParseException;

/**
 * Class containing the value of the extension id-at-role
 *
 */
public class RoleSyntax extends Extension {
    /** The role authority */
    private GeneralName roleAuthority;
    
    /** The role name */
    private GeneralName roleName;
    
    
    public RoleSyntax(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;
        
        if (!(value instanceof AsnSequence)) {
            throw new ParseException("Attribute Role must be SEQUENCE, not " + value, 0);
        }
        AsnSequence roleSequence = (AsnSequence) value;
        int i = 0;
        Asn1Tagged tag = (Asn1Tagged) roleSequence.getElement(i);
        if (tag.getTagNo() == 0) {
            roleAuthority = new GeneralName((Asn1Tagged) tag.getObject());
            tag = (Asn1Tagged) roleSequence.getElement(++i);
        }
        if (tag.getTagNo() != 1) {
            throw new ParseException("Invalid tag " + tag.getTagNo() + " in attribute Role: " + roleSequence, 0);
        }
        roleName = new GeneralName((Asn1Tagged) tag.getObject());
    }
    
    /**
     * Returns the role name as one line.
     */
    public String getRoleName() {
        return roleName.toString();
    }

    /** 
     * Returns a description of the role.
     * 
     * @param indent indentation
     * @param eliminateId true if object ID has to be eliminated
     * 
     * @return String String description of the value
     */
    @Override
    public String format(String indent, boolean eliminateId) {
        StringBuffer buf = new StringBuffer();
        String subindent = indent + "    ";
        if (eliminateId) {
            buf.append(indent);
        }
        buf.append("{\n");
        if (roleAuthority != null) {
            buf.append(subindent + "Role authority: " + roleAuthority + '\n');            
        }
        buf.append(subindent + "Role name: " + roleName + '\n');
        buf.append(indent + "}");
        return buf.toString();
    }
}
