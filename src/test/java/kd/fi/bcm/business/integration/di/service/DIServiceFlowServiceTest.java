package kd.fi.bcm.business.integration.di.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class DIServiceFlowServiceTest {

    /**
     * Scheme DIF85 run with no call batch or execution id, so with no duplicate check and no status row: its flow is
     * started with the defaults (E0, M85) and the flow's result comes back.
     */
    @Test
    public void runWithoutCallBatchReturnsTheFlowResult() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/di-integration.sql", "--seed", "src/test/resources/seed/di-flow.sql",
                "call", DIServiceFlowService.class.getName() + "({\"@entity\":\"bcm_isscheme\",\"id\":88100},{},{})#callServiceFlow");
        String result = (String) run.value("result");
        assertEquals(run.out, "服务流程执行结果：[\"FLOW88\",[{\"in\":[\"E0\"]},{\"in\":[\"M85\"]}]]。", result.substring(result.indexOf('\n') + 1));
    }
}
