/*
 * Defines two operators, returning "+" and "-" from getSymbol; no other operator has a constant.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * The operators that join the terms of a traced amount.
 */
public enum ComputeOprtEnum {

    PLUS("+"),
    SUBTRACT("-");

    private final String symbol;

    ComputeOprtEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
