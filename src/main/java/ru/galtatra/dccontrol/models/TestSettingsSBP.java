package ru.galtatra.dccontrol.models;

/**
 * Settings of the SBP tests, public and mutable: Amount 1, Currency 643, no terminal id (one comes
 * from the first answer), Interval 2000 ms between steps, QRLifeTime 300.
 */
public class TestSettingsSBP {
    public Integer Amount = 1;
    public Integer Currency = 643;
    public String TerminalId = "";
    public Integer Interval = 2000;
    public Integer QRLifeTime = 300;
}
