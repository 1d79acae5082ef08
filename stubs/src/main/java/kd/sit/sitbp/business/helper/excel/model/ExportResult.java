// Stand-in for the platform's export result: rows written and problems met, shared by the threads of one export.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ExportResult {

    private final AtomicInteger dealNum;
    private final List<String> messageList = new CopyOnWriteArrayList<>();

    public ExportResult(int dealNum) {
        this.dealNum = new AtomicInteger(dealNum);
    }

    public int dealNum() {
        return dealNum.get();
    }

    public void addDealNum(int rows) {
        dealNum.addAndGet(rows);
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void addMessage(String message) {
        messageList.add(message);
    }
}
