/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the RBAC
 * token and its byte form. The byte form is a plain format of this stand-in: a magic number, then
 * the fields in a fixed order (DataOutputStream encoding).
 */
package cern.rbac.common;

import cern.rbac.common.impl.RoleImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

public class RbaToken {

    private static final int MAGIC = 0x52424131;

    public static final RbaToken EMPTY_TOKEN = new RbaToken(TokenType.APPLICATION, new User("", "", new Role[0]), "", "", 0,
            new Date(0), new Date(0), null);

    private final TokenType type;
    private final User user;
    private final String application;
    private final String location;
    private final int serialId;
    private final Date authTime;
    private final Date endTime;
    private final ExtraFields extra;

    public RbaToken(TokenType type, User user, String application, String location, int serialId, Date authTime,
            Date endTime, ExtraFields extra) {
        this.type = type;
        this.user = user;
        this.application = application;
        this.location = location;
        this.serialId = serialId;
        this.authTime = new Date(authTime.getTime());
        this.endTime = new Date(endTime.getTime());
        this.extra = extra;
    }

    public TokenType getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public String getApplication() {
        return application;
    }

    public String getLocation() {
        return location;
    }

    public int getSerialId() {
        return serialId;
    }

    public Date getAuthTime() {
        return new Date(authTime.getTime());
    }

    public Date getEndTime() {
        return new Date(endTime.getTime());
    }

    public ExtraFields getExtra() {
        return extra;
    }

    /**
     * @return true while now lies in [authTime, endTime)
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        return authTime.getTime() <= now && now < endTime.getTime();
    }

    public byte[] getEncoded() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeByte(type.ordinal());
            out.writeInt(serialId);
            out.writeUTF(user.getName());
            out.writeUTF(user.getFullName());
            writeRoles(out, user.getRoles());
            out.writeUTF(application);
            out.writeUTF(location);
            out.writeLong(authTime.getTime());
            out.writeLong(endTime.getTime());
            Date renewTill = extra == null ? null : extra.getRenewTill();
            out.writeLong(renewTill == null ? -1 : renewTill.getTime());
            writeRoles(out, extra == null ? null : extra.getRolesHint());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a token from its byte form. Bytes that don't parse, a wrong magic number, an unknown
     * type, trailing bytes or an end before the start give a TokenFormatException.
     */
    public static RbaToken parseAndValidate(ByteBuffer buffer, RbacConfiguration configuration)
            throws TokenFormatException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("not an RBAC token");
            }
            TokenType type = TokenType.values()[in.readUnsignedByte()];
            int serialId = in.readInt();
            User user = new User(in.readUTF(), in.readUTF(), readRoles(in));
            String application = in.readUTF();
            String location = in.readUTF();
            Date authTime = new Date(in.readLong());
            Date endTime = new Date(in.readLong());
            long renewTill = in.readLong();
            Role[] rolesHint = readRolesOrNull(in);
            if (in.available() != 0 || endTime.before(authTime)) {
                throw new IOException("inconsistent token");
            }
            ExtraFields extra = renewTill < 0 && rolesHint == null ? null
                    : new ExtraFields(renewTill < 0 ? null : new Date(renewTill), rolesHint);
            return new RbaToken(type, user, application, location, serialId, authTime, endTime, extra);
        } catch (IOException | RuntimeException e) {
            throw new TokenFormatException("Invalid RBAC token: " + e.getMessage(), e);
        }
    }

    private static void writeRoles(DataOutputStream out, Role[] roles) throws IOException {
        out.writeInt(roles == null ? -1 : roles.length);
        for (Role role : roles == null ? new Role[0] : roles) {
            out.writeUTF(role.getName());
            out.writeInt(role.getLifetime());
        }
    }

    private static Role[] readRolesOrNull(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < -1) {
            throw new IOException("bad role count");
        }
        Role[] roles = count < 0 ? null : new Role[count];
        for (int i = 0; i < count; i++) {
            roles[i] = new RoleImpl(in.readUTF(), in.readInt());
        }
        return roles;
    }

    private static Role[] readRoles(DataInputStream in) throws IOException {
        Role[] roles = readRolesOrNull(in);
        return roles == null ? new Role[0] : roles;
    }

    @Override
    public String toString() {
        Date renewTill = extra == null ? null : extra.getRenewTill();
        Role[] rolesHint = extra == null ? null : extra.getRolesHint();
        return "RbaToken[serial=0x" + Integer.toHexString(serialId) + ", type=" + type + ", user=" + user
                + ", application=" + application + ", location=" + location + ", authTime=" + authTime
                + ", endTime=" + endTime + ", renewTill=" + renewTill
                + (rolesHint == null ? "" : ", rolesHint=" + Arrays.toString(rolesHint)) + ", valid=" + isValid() + "]";
    }
}
