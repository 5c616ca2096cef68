/*
 * Holds the functionality strings that JAXB reads from repeated elements under a
 * terminalFunctionality root.
 */
package ru.galtatra.common.models;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * terminalfunctionality.xml: the functionality codes the service answers operation 26 with.
 */
@XmlRootElement(name = "terminalFunctionality")
@XmlAccessorType(XmlAccessType.FIELD)
public class TerminalFunctionality {

    /**
     * There is no wrapper, so each functionality element is a direct child of the root. The list
     * is null when there are none.
     */
    @XmlElement(name = "functionality")
    private List<String> functionalities;

    public List<String> getFunctionalities() {
        return functionalities;
    }

    public void setFunctionalities(List<String> functionalities) {
        this.functionalities = functionalities;
    }
}
