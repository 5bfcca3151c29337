/*
 * Marks EAS report source values as formulas and otherwise keeps the base entity list behaviour.
 */
package kd.fi.bcm.business.integration.mapping;

/**
 * EAS report source: dimensions from the scheme's base entity list; its values are report
 * formulas fetched from the EAS formula service.
 */
class EASREPProduct extends BaseEntListProduct {

    @Override
    public boolean hasExpr() {
        // Overrides the IProduct default of false.
        return true;
    }
}
