/*
 * Names the parameter set of the intelligence features and the keys inside it, each by the text it
 * is stored under.
 */
package kd.epm.epbs.common.enums;

/**
 * Parameters of the intelligence features: the parameter set and the keys inside it.
 */
public enum EpicParamEnum {

    /** The parameter set (a JSON object) holding the keys below. */
    EPIC_PARAMS("EPIC_PARAMS"),
    /** The base URL of the agent service (index agent, agent datasets). */
    AGENT_URL("agenturl");

    /**
     * Holds the stored name: the set's name is upper-case and the key's is lower-case.
     */
    private final String number;

    EpicParamEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
