/*
 * Stand-in for the AI application (cloud ai, app gai), whose prompts run on a language model
 * elsewhere: GaiPromptService takes a prompt call, keeps it in the store (app_servicecall) and
 * answers with no model text. The service dispatcher finds it here.
 */
package kd.ai.gai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.AppCalls;

public final class GaiServices {

    private GaiServices() {
    }

    public static class GaiPromptService {

        /** syncCall(prompt, input, variables): {data: {}}, no llmValue. */
        public Map<String, Object> syncCall(Long promptId, String input, Map<String, String> varParams) {
            AppCalls.record("ai/gai/GaiPromptService", "syncCall", "Complete", promptId, input, varParams);
            Map<String, Object> answer = new HashMap<>(2);
            answer.put("data", new HashMap<>(1));
            return answer;
        }
    }
}
