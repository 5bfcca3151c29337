/*
 * Serializable bean pairing an organisation and a process with the currencies available to them.
 * Being a set, currencyList holds each currency string at most once.
 */
package kd.fi.bcm.business.disclosure.model;

import java.io.Serializable;
import java.util.Set;

/**
 * 披露取数的币种：组织与过程下可用的币种
 */
public class CurrencyDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entity;
    private String process;
    private Set<String> currencyList;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public Set<String> getCurrencyList() {
        return currencyList;
    }

    public void setCurrencyList(Set<String> currencyList) {
        this.currencyList = currencyList;
    }
}
