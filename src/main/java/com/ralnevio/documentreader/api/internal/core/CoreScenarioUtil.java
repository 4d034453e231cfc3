/*
 * Answers questions about DocumentReader.availableScenarios, the list that InitTask.applyAnswer
 * fills from the init answer. All three methods act on that same list, so after clearScenarios
 * both queries return false until a new list is set.
 */
package com.ralnevio.documentreader.api.internal.core;

import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;

/**
 * Queries over the scenarios of the init answer, kept in DocumentReader.availableScenarios.
 */
public class CoreScenarioUtil {

    public static boolean isScenariosExist() {
        return !DocumentReader.Instance().availableScenarios.isEmpty();
    }

    public static boolean hasAnyScenarioWithUvTorch() {
        for (DocumentReaderScenario scenario : DocumentReader.Instance().availableScenarios) {
            if (scenario.uvTorch) {
                return true;
            }
        }
        return false;
    }

    public static void clearScenarios() {
        DocumentReader.Instance().availableScenarios.clear();
    }
}
