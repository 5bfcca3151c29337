/*
 * Carries the inputs and the outcome of a data-integration check. A caller fills a ValidateContext
 * with model, scenario, year, period, currency, entity and scheme ids, passes it to validate, and
 * reads back a ValidateResult. That result either passed or lists the invalid organization ids,
 * the invalid scheme ids and the messages.
 */
package kd.fi.bcm.business.integration.event;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DataIntegrationValidator {
    /**
     * Outcome of one validation. The constructor is private, so instances come only from pass and
     * fail, and no field can be set once the result is built.
     */
    public static class ValidateResult {
        private boolean passed;
        private Set<Long> invalidOrgIds;
        private Set<Long> invalidSchemeIds;
        private Set<String> messages;

        private ValidateResult(boolean passed, Set<Long> invalidOrgIds, Set<Long> invalidSchemeIds, Set<String> messages) {
            this.passed = passed;
            this.invalidOrgIds = invalidOrgIds;
            this.invalidSchemeIds = invalidSchemeIds;
            this.messages = messages;
        }

        public static ValidateResult pass() {
            // All three sets are Collections.emptySet, so a passing result reports nothing invalid
            // and its sets are immutable; adding to them throws UnsupportedOperationException.
            return new ValidateResult(true, Collections.emptySet(), Collections.emptySet(), Collections.emptySet());
        }

        public static ValidateResult fail(Set<Long> invalidOrgIds, Set<Long> invalidSchemeIds, Set<String> messages) {
            // Each null argument becomes an empty set, so the getters never return null. Non-null
            // sets are stored by reference, so later changes to the caller's set show through the
            // result.
            return new ValidateResult(
                    false
                    , invalidOrgIds != null ? invalidOrgIds : Collections.emptySet()
                    , invalidSchemeIds != null ? invalidSchemeIds : Collections.emptySet()
                    , messages != null ? messages : Collections.emptySet()
            );
        }

        public boolean isPassed() {
            return passed;
        }

        public Set<Long> getInvalidOrgIds() {
            return invalidOrgIds;
        }

        public Set<Long> getInvalidSchemeIds() {
            return invalidSchemeIds;
        }

        public Set<String> getMessages() {
            return messages;
        }
    }

    /**
     * Mutable holder for the slice of data to check. Every field starts as null, and the lists are
     * kept by reference as given.
     */
    public static class ValidateContext {
        private Long modelId;
        private Long scenarioId;
        private Long yearId;
        private Long periodId;
        private Long currencyId;
        private List<Long> entityIds;
        private List<Long> schemeIds;

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }

        public Long getScenarioId() {
            return scenarioId;
        }

        public void setScenarioId(Long scenarioId) {
            this.scenarioId = scenarioId;
        }

        public Long getYearId() {
            return yearId;
        }

        public void setYearId(Long yearId) {
            this.yearId = yearId;
        }

        public Long getPeriodId() {
            return periodId;
        }

        public void setPeriodId(Long periodId) {
            this.periodId = periodId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public List<Long> getEntityIds() {
            return entityIds;
        }

        public void setEntityIds(List<Long> entityIds) {
            this.entityIds = entityIds;
        }

        public List<Long> getSchemeIds() {
            return schemeIds;
        }

        public void setSchemeIds(List<Long> schemeIds) {
            this.schemeIds = schemeIds;
        }
    }

    public ValidateResult validate(ValidateContext context) {
        return ValidateResult.pass();
    }



}
