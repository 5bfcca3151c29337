/*
 * Immutable id and number pair describing an item being operated on. It is serializable, can be
 * built by Jackson through the annotated newOne factory or from a SimpleVo, and can be converted
 * to a Pair.
 */
package kd.fi.bcm.business.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @apiNote 操作对象简单基本属性
 */
public class SimpleItem implements Serializable {

    private static final long serialVersionUID = 1L;
    public final Object id;
    public final String number;

    public SimpleItem(Object id, String number) {
        super();
        this.id = id;
        this.number = number;
    }

    @JsonCreator
    @SdkDeprecated
    public static SimpleItem newOne(@JsonProperty("id") Object id, @JsonProperty("number") String number) {
        return new SimpleItem(id, number);
    }

    public static SimpleItem newOne(SimpleVo simpleVo){
        return new SimpleItem(simpleVo.id, simpleVo.number);
    }

    public static Pair<Long,String> toPair(SimpleItem item){
        return Pair.onePair(item.getId(),item.getNumber());
    }
    /**
     * Unchecked cast to whatever type the caller assigns the result to; nothing is checked here,
     * so the caller must know the stored id type, and toPair, for example, expects a Long.
     */
    public <T> T getId() {
        return (T)id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

}
