/*
 * Mutable holder of the Voice Messaging settings: whether the service is active, how messages are
 * processed, where they are delivered or copied by email, transfer on zero, and which calls are
 * sent to voice mail. Each field has its own getter and setter with no checks and no links between
 * fields. Setting a flag therefore never fills, clears or validates the address or number that
 * goes with it.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The Voice Messaging service settings.
 */
public class BroadWorksVoiceMailData {

    private boolean active;
    /**
     * Free text kept as given; no set of allowed values is enforced here.
     */
    private String processing;
    private String voiceMessageDeliveryEmailAddress;
    private boolean usePhoneMessageWaitingIndicator;
    private boolean sendVoiceMessageNotifyEmail;
    /**
     * Paired by name with sendVoiceMessageNotifyEmail but stored separately, so either can be set
     * without the other.
     */
    private String notifyMeEmail;
    private boolean sendCarbonCopyVoiceMessage;
    private String carbonCopyEmail;
    /**
     * Paired with transferPhoneNumber, which is kept as given and not checked against this flag.
     */
    private boolean transferOnZeroToPhoneNumber;
    private String transferPhoneNumber;
    /**
     * These three flags are independent booleans; nothing stops all calls, busy calls and
     * unanswered calls from being set together.
     */
    private boolean sendAllCalls;
    private boolean sendBusyCalls;
    private boolean sendUnansweredCalls;
    private boolean redirectOutOfPrimaryZoneToVoiceMail;

    /**
     * Reports only the stored flag; it does not look at the delivery or notification fields.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getProcessing() {
        return processing;
    }

    public void setProcessing(String processing) {
        this.processing = processing;
    }

    public String getVoiceMessageDeliveryEmailAddress() {
        return voiceMessageDeliveryEmailAddress;
    }

    public void setVoiceMessageDeliveryEmailAddress(String voiceMessageDeliveryEmailAddress) {
        this.voiceMessageDeliveryEmailAddress = voiceMessageDeliveryEmailAddress;
    }

    public boolean toUsePhoneMessageWaitingIndicator() {
        return usePhoneMessageWaitingIndicator;
    }

    /**
     * Setter names do not all follow the getter pattern: this one lacks the To prefix, and
     * unanswered calls use isToSendUnansweredCalls with setSendUnansweredCalls.
     */
    public void setUsePhoneMessageWaitingIndicator(boolean usePhoneMessageWaitingIndicator) {
        this.usePhoneMessageWaitingIndicator = usePhoneMessageWaitingIndicator;
    }

    public boolean toSendVoiceMessageNotifyEmail() {
        return sendVoiceMessageNotifyEmail;
    }

    public void setToSendVoiceMessageNotifyEmail(boolean sendVoiceMessageNotifyEmail) {
        this.sendVoiceMessageNotifyEmail = sendVoiceMessageNotifyEmail;
    }

    public String getNotifyMeEmail() {
        return notifyMeEmail;
    }

    public void setNotifyMeEmail(String notifyMeEmail) {
        this.notifyMeEmail = notifyMeEmail;
    }

    public boolean toSendCarbonCopyVoiceMessage() {
        return sendCarbonCopyVoiceMessage;
    }

    public void setToSendCarbonCopyVoiceMessage(boolean sendCarbonCopyVoiceMessage) {
        this.sendCarbonCopyVoiceMessage = sendCarbonCopyVoiceMessage;
    }

    public String getCarbonCopyEmail() {
        return carbonCopyEmail;
    }

    public void setCarbonCopyEmail(String carbonCopyEmail) {
        this.carbonCopyEmail = carbonCopyEmail;
    }

    public boolean toTransferOnZeroToPhoneNumber() {
        return transferOnZeroToPhoneNumber;
    }

    public void setToTransferOnZeroToPhoneNumber(boolean transferOnZeroToPhoneNumber) {
        this.transferOnZeroToPhoneNumber = transferOnZeroToPhoneNumber;
    }

    public String getTransferPhoneNumber() {
        return transferPhoneNumber;
    }

    public void setTransferPhoneNumber(String transferPhoneNumber) {
        this.transferPhoneNumber = transferPhoneNumber;
    }

    public boolean toSendAllCalls() {
        return sendAllCalls;
    }

    public void setToSendAllCalls(boolean sendAllCalls) {
        this.sendAllCalls = sendAllCalls;
    }

    public boolean toSendBusyCalls() {
        return sendBusyCalls;
    }

    public void setToSendBusyCalls(boolean sendBusyCalls) {
        this.sendBusyCalls = sendBusyCalls;
    }

    public boolean isToSendUnansweredCalls() {
        return sendUnansweredCalls;
    }

    public void setSendUnansweredCalls(boolean sendUnansweredCalls) {
        this.sendUnansweredCalls = sendUnansweredCalls;
    }

    public boolean toRedirectOutOfPrimaryZoneToVoiceMail() {
        return redirectOutOfPrimaryZoneToVoiceMail;
    }

    public void setToRedirectOutOfPrimaryZoneToVoiceMail(boolean redirectOutOfPrimaryZoneToVoiceMail) {
        this.redirectOutOfPrimaryZoneToVoiceMail = redirectOutOfPrimaryZoneToVoiceMail;
    }
}
