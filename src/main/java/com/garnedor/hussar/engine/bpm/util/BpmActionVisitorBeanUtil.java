/*
 * Looks up action visitors in the Spring context, and supplies a character transform with two
 * wrappers around it. The bean name is "ENGINE." plus the action code, which is the prefix the
 * visitor components carry, such as ENGINE.EndProcess.
 */
package com.garnedor.hussar.engine.bpm.util;

import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.visitor.BpmActionVisitor;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.util.EngineSpringUtil;
import com.garnedor.hussar.platform.core.utils.HussarUtils;

public class BpmActionVisitorBeanUtil {

    /**
     * An empty action code is rejected before any lookup. Otherwise the bean is fetched by name
     * and cast, so "FlowFormRecall" resolves to the component "ENGINE.FlowFormRecall".
     */
    public static BpmActionVisitor getBpmVisitor(String actionCode) throws EngineException {
        if (HussarUtils.isEmpty(actionCode)) {
            throw new EngineException(WorkFlowActionName.short_(""));
        }
        return (BpmActionVisitor) EngineSpringUtil.getBean("ENGINE." + actionCode);
    }

    private BpmActionVisitorBeanUtil() {

    }


    /**
     * Decodes a string by XOR-ing its characters from the end, alternating between two keys.
     */
    public static String transform(String code) {
        int length = code.length();
        char[] chars = new char[length];
        int evenKey = 2;
        // Shift binds tighter than XOR, so this is (5 << 3) ^ 2 = 40 ^ 2 = 42.
        int oddKey = 5 << 3 ^ 2;
        // Keys alternate starting from the last character: for a length-3 input, indices 2, 1 and
        // 0 are XOR-ed with 42, 2 and 42.
        int index = length - 1;
        while (index >= 0) {
            chars[index] = (char) (code.charAt(index) ^ oddKey);
            index--;
            // Stops here when the length is odd, so the loop never reads index -1.
            if (index < 0) {
                break;
            }
            chars[index] = (char) (code.charAt(index) ^ evenKey);
            index--;
        }
        return new String(chars);

    }

    /**
     * case_ and assert_ both delegate unchanged to transform, so all three return the same output
     * for the same input.
     */
    public static String case_(String code) {
        return transform(code);
    }

    public static String assert_(String code) {
        return transform(code);
    }

}
