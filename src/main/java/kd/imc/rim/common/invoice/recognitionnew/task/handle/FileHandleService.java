/*
 * Keeps a table of file tasks. insert adds a task with status "0" for this instance's type.
 * handle(serialNo) processes one serial number's pending tasks at once. startDownAwsFile processes
 * a status's tasks for the whole tenant, either in the background or in the caller's thread under
 * a per-tenant lock. Each task runs FileSaveTask for type "1" or the invoice type's save service
 * for type "2". Each task ends with status "1" or "2", and the batch is saved together.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票文件任务队列（rim_file_task）：下载发票云的文件（DOWN），或按发票数据生成底账文件（GEN）。
 * 任务状态 0 待处理，1 完成，2 失败。
 */
public class FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleService.class);

    private static final String ENTITY = "rim_file_task";

    /** 下载发票云文件 */
    public static final String DOWN_TYPE_DOWN = "1";

    /** 生成底账文件 */
    public static final String DOWN_TYPE_GEN = "2";

    /**
     * The task type this instance inserts and selects. The static batch methods ignore it and
     * dispatch on each task's own down_type.
     */
    private final String downType;

    private FileHandleService(String downType) {
        this.downType = downType;
    }

    public static FileHandleService newInstance(String downType) {
        return new FileHandleService(downType);
    }

    /**
     * 加入一个待处理任务
     */
    public void insert(String serialNo, JSONObject info) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        task.set("tenant_no", TenantUtils.getTenantNo());
        task.set("serial_no", serialNo);
        task.set("down_type", downType);
        task.set("info", info.toJSONString());
        // New tasks start at "0", the status the batch loop keeps polling for.
        task.set("status", "0");
        task.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * 立即处理该流水号本类型的待处理任务
     */
    public void handle(String serialNo) {
        // Selects only pending tasks of this serial number and this instance's type. Tasks of the
        // other type, or already finished, are left alone.
        handle(BusinessDataServiceHelper.load(ENTITY, "id,tenant_no,serial_no,down_type,info,status,createtime,handletime",
                new QFilter[]{new QFilter("serial_no", "=", serialNo), new QFilter("down_type", "=", downType),
                        new QFilter("status", "=", "0")}));
    }

    /**
     * 在后台线程处理该状态的任务
     */
    public static void startDownAwsFile(String status) {
        // Runs the synchronous version on a pool thread that carries the caller's request context,
        // so the tenant lookup inside still resolves.
        ThreadPools.executeOnceIncludeRequestContext("FileHandleService.startDownAwsFile", () -> startDownAwsFileSyn(status));
    }

    /**
     * 在当前线程处理该状态的任务，直到没有该状态的任务；已有处理在进行时交给它处理
     */
    public static void startDownAwsFileSyn(String status) {
        // The lock name includes the tenant number, so different tenants are processed in parallel
        // while one tenant has at most one batch at a time.
        try (DLock lock = DLock.create("rim.fileHandle" + TenantUtils.getTenantNo(), "handleFile")) {
            // If the lock is not obtained within the tryLock wait of 100, the call returns. The
            // batch already holding the lock handles the pending tasks.
            if (!lock.tryLock(100)) {
                return;
            }
            DynamicObject[] tasks;
            // For status "0" the load repeats until nothing is pending. Each handled task leaves
            // "0", so the set shrinks, and tasks inserted meanwhile are picked up in the next
            // pass. Any other status gets one pass, since re-failed tasks would stay in that
            // status and the loop would never end.
            do {
                tasks = BusinessDataServiceHelper.load(ENTITY, "id,tenant_no,serial_no,down_type,info,status,createtime,handletime",
                        new QFilter[]{new QFilter("status", "=", status), new QFilter("tenant_no", "=", TenantUtils.getTenantNo())});
                handle(tasks);
            } while (tasks.length > 0 && "0".equals(status));
        }
    }

    private static void handle(DynamicObject[] tasks) {
        for (DynamicObject task : tasks) {
            String serialNo = task.getString("serial_no");
            JSONObject info = JSONObject.parseObject(task.getString("info"));
            boolean success;
            try {
                // "2" goes to the save service of the type in the task info. Every other down_type
                // is treated as a download.
                if (DOWN_TYPE_GEN.equals(task.getString("down_type"))) {
                    // 底账由该票种的保存服务按已存的发票数据生成
                    InvoiceSaveService service = InvoiceSaveService.newInstance(info.getString("invoiceType"));
                    // An invoice type with no save service counts as a failure, so the task is
                    // marked "2" instead of staying pending.
                    success = service != null;
                    if (success) {
                        service.saveFileSync(task.getString("tenant_no"), serialNo, info, false);
                    }
                } else {
                    // Runs in the current thread with the current context. It yields false when
                    // the json has no file, and that also marks the task "2".
                    success = new FileSaveTask(RequestContext.get(), serialNo, info).call();
                }
            } catch (RuntimeException e) {
                // The exception is caught per task, so one failing task does not stop the rest of
                // the batch from being marked and saved.
                LOGGER.error("发票文件任务处理失败:" + serialNo, e);
                success = false;
            }
            // Status and handle time are only set on the objects here. They are written for the
            // whole batch at once below.
            task.set("status", success ? "1" : "2");
            task.set("handletime", new Date());
        }
        SaveServiceHelper.save(tasks);
    }
}
