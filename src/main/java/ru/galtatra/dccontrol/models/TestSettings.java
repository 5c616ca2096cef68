/*
 * Holds the values of a test run as public mutable fields; setDefault, which the constructor also
 * calls, restores the preset values, and toString prints one name = value line per field.
 */
package ru.galtatra.dccontrol.models;

public class TestSettings {
    public Integer Amount;
    public Integer Currency;
    public Integer TimeOut1;
    public Integer TimeOut2;
    public Integer Interval;
    public String TerminalId;
    public Integer KeyType;
    /**
     * The void carries the references (SA fields 13 and 14) of the sale it cancels.
     */
    public boolean AdditionalFields;
    
    public TestSettings() {
        setDefault();
    }
    
    /**
     * Declared final so a subclass cannot override what the constructor calls, and it can also
     * reset an existing instance.
     */
    public final void setDefault() {
        TerminalId = "TerminalId";
        Amount = 1;
        Currency = 643;
        TimeOut1 = 60000;
        TimeOut2 = 60000;
        Interval = 2000;
        KeyType = 1;
        AdditionalFields = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TerminalId").append(" = ").append(TerminalId).append(System.lineSeparator());
        sb.append("Amount").append(" = ").append(Amount).append(System.lineSeparator());
        sb.append("Currency").append(" = ").append(Currency).append(System.lineSeparator());
        sb.append("TimeOut1").append(" = ").append(TimeOut1).append(System.lineSeparator());
        sb.append("TimeOut2").append(" = ").append(TimeOut2).append(System.lineSeparator());
        sb.append("Interval").append(" = ").append(Interval).append(System.lineSeparator());
        sb.append("KeyType").append(" = ").append(KeyType).append(System.lineSeparator());
        // Only this last line has no separator, so the text ends without a trailing newline.
        sb.append("AdditionalFields").append(" = ").append(AdditionalFields);
        
        return sb.toString();
    }
    
}
