/*
 * Groups the permission code enums as nested types of a holder class that cannot be instantiated.
 * DataTypeEnum gives the stored data_auth codes, and UserTypeEnum maps the index callers pass to
 * the entity stored in usertype.
 */
package kd.fi.bcm.common.enums;

/**
 * The codes of member and data permissions.
 */
public class Permission {

    /**
     * The private constructor means the class is used only for its nested enums.
     */
    private Permission() {
    }

    /**
     * The data permission of a permission class, with the code stored in data_auth. The lowest
     * code is the strictest.
     */
    public enum DataTypeEnum {

        NO("1"),
        READ("2"),
        WRITEIN("3");

        /**
         * The data_auth code: "1" none, "2" read, "3" write.
         */
        private final String index;

        DataTypeEnum(String index) {
            this.index = index;
        }

        public String getIndex() {
            return index;
        }
    }

    /**
     * Who a permission is given to: the index callers pass (1 a user, 0 a user group) and the
     * entity stored in usertype.
     */
    public enum UserTypeEnum {

        USERGROUP(0, "bos_usergroup"),
        USER(1, "bos_user");

        /**
         * The index callers pass: 0 for a user group, 1 for a user.
         */
        private final int index;

        private final String name;

        UserTypeEnum(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The type with this index, or null. */
        public static UserTypeEnum getUserTypeEnumByIndex(int index) {
            // Any index other than 0 or 1 returns null.
            for (UserTypeEnum e : values()) {
                if (e.index == index) {
                    return e;
                }
            }
            return null;
        }
    }
}
