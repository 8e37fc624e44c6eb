/*
 * Counts sends, confirms, losses, resends and lost bytes for a link, and tracks the send queue
 * size. It also measures usage: the share of elapsed time spent between a send stamp and its
 * confirm stamp, recomputed and reset by getRecalcUsage.
 */
package eg.protocol;

public class Statistic {
    private int countConfirm;
    private int countLost;
    private int countResend;
    private int countSend;
    private int sizeQueqeSend;
    private int countLostByte;
    private long usageSendTime;
    private long usageStartTime;
    private int usageTimeCount;
    private int usageValue;

    public void clear() {
        countConfirm = 0;
        countLost = 0;
        countResend = 0;
        countSend = 0;
        countLostByte = 0;
        // The usage timing fields are left untouched here; getRecalcUsage resets them.
        sizeQueqeSend = 0;
    }

    public void setSendQueqeSize(int size) {
        sizeQueqeSend = size;
    }

    public int getSendQueqeSize() {
        return sizeQueqeSend;
    }

    public void incConfirm() {
        countConfirm++;
    }

    public int getConfirm() {
        return countConfirm;
    }

    public void incLost() {
        countLost++;
    }

    public int getLost() {
        return countLost;
    }

    public void incResend() {
        countResend++;
    }

    public int getResend() {
        return countResend;
    }

    public void incSend() {
        countSend++;
    }

    public int getSend() {
        return countSend;
    }

    public void incLostByte(int size) {
        countLostByte += size;
    }

    public int getLostByte() {
        return countLostByte;
    }

    public void setSendStamp() {
        usageSendTime = System.currentTimeMillis();
        // A start of 0 means no measuring window is open, so the first send after a recalc opens
        // one.
        if(usageStartTime == 0) {
            usageStartTime = usageSendTime;
        }
    }

    public void setConfirmStamp() {
        // Adds the time since the latest send stamp to the busy total.
        usageTimeCount += System.currentTimeMillis() - usageSendTime;
    }

    public int getRecalcUsage() {
        // Example: 300 ms busy in a 1200 ms window gives 300*100/1200 = 25. An elapsed time of
        // zero reports 100. Each call starts a new window.
        long timeLong = System.currentTimeMillis() - usageStartTime;
        if (timeLong != 0) {
            usageValue = (int) (usageTimeCount * 100 / timeLong);
        } else {
            usageValue = 100;
        }
        usageStartTime = 0;
        usageTimeCount = 0;
        return usageValue;
    }

    public int getUsage() {
        return usageValue;
    }
}
