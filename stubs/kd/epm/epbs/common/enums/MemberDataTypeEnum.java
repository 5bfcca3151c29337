/*
 * Stand-in for the member data types of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.common.enums;

public enum MemberDataTypeEnum {
    CURRENCY, NUMBER, TXT, DATETP, PROPORTION, ENUMTP, DEFAULT
}
