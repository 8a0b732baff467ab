/*
 * Runs the master plan bill's submit, unsubmit and audit operations and keeps the plan status, the
 * stored pmpt_task records and the records that point at tasks in step with the bill. On submit,
 * the validator added in onAddValidators reports rows that are missing, have a changed work item
 * or have no working day. beginOperationTransaction then runs the checks that throw, moves the
 * plan to checking and its tasks to unchecked, and works out each row's completion status. On
 * audit it publishes the plan, retires the pre-change plan and repoints work hours, meeting tasks
 * and work items to the new rows. After the transaction, afterExecuteOperationTransaction fills
 * and spreads the assigner. All of these steps read fields that onPreparePropertys adds to the
 * load.
 */
package kd.pmgt.pmpt.opplugin.plans;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.RiskColorUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 计划提交、撤销提交、审核操作插件
 * - 设置计划状态
 */
public class PmMasterPlanOp extends AbstractOperationServicePlugIn {

    /**
     * Resource project key passed to every ResManager.loadKDString call here, so the message ids
     * PmMasterPlanOp_12 to _21 are looked up under it.
     */
    private static final String SYSTEM_TYPE = "pmgt-pmpt-opplugin";

    /**
     * Resolves the app from the bill's entity type; MetaDataUtil uses it to build app-specific
     * entity ids (workhours, majortype, transactiontype, masterplan), and RiskColorUtil receives
     * it as well.
     */
    public String getAppId() {
        return billEntityType.getAppId();
    }

    /**
     * Adds every field that the validator, the transaction steps and the after-operation step
     * read, so the bills handed to them carry these values.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("sourceplan");
        e.getFieldKeys().add("planstatus");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("prechangeplan");
        e.getFieldKeys().add("majortype");
        e.getFieldKeys().add("taskentity");
        e.getFieldKeys().add("specialtype");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("islatest");
        e.getFieldKeys().add("taskproject");//任务项目
        e.getFieldKeys().add("belongplantype");//所属计划分类
        e.getFieldKeys().add("prechangetask");
        e.getFieldKeys().add("relationtask");
        e.getFieldKeys().add("completionstatus");
        e.getFieldKeys().add("sourcetask");
        e.getFieldKeys().add("pretask");//前置任务
        e.getFieldKeys().add("logical");//逻辑关系

        e.getFieldKeys().add("achievementnode");//节点任务
        e.getFieldKeys().add("percent");//任务进度

        e.getFieldKeys().add("expecttime");//预计时间
        e.getFieldKeys().add("planstarttime");//计划开始时间
        e.getFieldKeys().add("planendtime");//计划结束时间
        e.getFieldKeys().add("assigner");//下达人
        e.getFieldKeys().add("auditor");//审批人
        e.getFieldKeys().add("transactiontype");//业务类型
        // pid feeds the parent lookup in verifyTaskDate, and seq gives the row number shown in the
        // validator's working-day message.
        e.getFieldKeys().add("taskentity.pid");//父任务ID
        e.getFieldKeys().add("taskentity.seq");//序号
        e.getFieldKeys().add("billname");//单据名称
        e.getFieldKeys().add("multicooperationperson");// 协办人
        e.getFieldKeys().add("responsibleperson");//责任人
        e.getFieldKeys().add("workitem");//督导工作项

        e.getFieldKeys().add("meetassigncount");//会议任务下达次数
    }

    /**
     * Dispatches on the operation key; each check that throws KDBizException stops the remaining
     * steps for the whole batch, so the order below decides what has already been written when a
     * check fails.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        switch (key) {
            case "submit":
                // 提交时，业务类型含成果类型的任务行须录入成果明细
                for (DynamicObject bill : dataEntities) {
                    // Runs per bill before any status change, so a task row with a result-type
                    // transaction but no result documents aborts the submit before anything is
                    // saved.
                    checkExistResultDoc(bill);
                }
                // Both checks throw on the first bill that fails; bills whose primary key is "0"
                // skip them.
                verifyLogical(dataEntities);
                verifyTaskDate(dataEntities);
                
                // 提交后，将计划设置为审批中
                for (DynamicObject bill : dataEntities) {
                    // Sets planstatus on the bill in memory, but saves the matching pmpt_task
                    // statuses right away through SaveServiceHelper.
                    changePlanStatus(bill, key);
                }
                
                // Only sets completionstatus on the bill's entry rows; nothing is saved by this
                // call itself.
                updateTaskCompleteStatus(dataEntities);

                // Runs after the task statuses were saved, so the saves above have already been
                // issued when it throws.
                checkDifferentPerson(dataEntities);
                break;
            case "unsubmit":
                for (DynamicObject bill : dataEntities) {
                    changePlanStatus(bill, key);
                }
                break;
            case "audit":
                // 审核后发布计划，并更新对变更前任务行的引用
                changeBillStatus(dataEntities);
                updateReference(dataEntities);
                break;
            // "delete" has no statements and falls through to default, so it does nothing here.
            case "delete":

            default:
                break;
        }
    }

    protected void verifyBuilding(DynamicObject[] dataEntities) {
    }

    /**
     * For each saved bill, compares every co-helper's fbasedataid_id with the responsible person's
     * primary key, row by row, and throws on the first match. The row number is 1-based: a clash
     * in entry index 2 is reported as row 3.
     */
    private void checkDifferentPerson(DynamicObject[] dataEntities) {
        for ( DynamicObject bill :dataEntities ) {
            if ("0".equals(bill.getPkValue().toString())) {
                // 新建不校验
            } else {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection( "taskentity" );
                for( int i = 0; i < entries.size(); i++ ) {
                    DynamicObject task = entries.get(i);
                    DynamicObjectCollection multiCooperationPersons = task.getDynamicObjectCollection( "multicooperationperson" );
                    DynamicObject responsiblePerson = task.getDynamicObject( "responsibleperson" );
                    // Rows with no co-helper skip the comparison entirely.
                    if (multiCooperationPersons.size() >= 1) {

                        for( DynamicObject multiCooperationPerson : multiCooperationPersons ) {
                            if (multiCooperationPerson.get("fbasedataid_id" ).equals(responsiblePerson.getPkValue()) ) {
                                String msg = String.format(ResManager.loadKDString("第%1$s行 ：任务名称“%2$s”不允许协办人与责任人为同一人，请修改后再提交。", "PmMasterPlanOp_12", SYSTEM_TYPE, new Object[0]), i + 1,
                                        task.getString( "name"));
                                throw new KDBizException(msg);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * 审核后，未指定下达人的计划以审批人作为下达人，并同步到计划的任务
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        List<DynamicObject> billList = new ArrayList<>( 8 );

        if ( "audit".equals( key ) ) {
            for ( DynamicObject bill : dataEntities ) {
                // Only a bill with no assigner and a non-null auditor is changed; all such bills
                // are saved in one batch. Bills that already have an assigner are left alone.
                if ( null == bill.getDynamicObject( "assigner" ) && null != bill.getDynamicObject( "auditor" )) {
                    bill.set( "assigner", bill.getDynamicObject( "auditor" ) );
                    billList.add(bill);
                }
            }
            if ( billList.size() > 0 ) {
                SaveServiceHelper.save( billList.toArray( new DynamicObject[billList.size()] ) );
            }

            // Runs for every audited bill, not only the changed ones, so every pmpt_task of each
            // plan ends up with the bill's current assigner. That assigner is null if the bill had
            // neither an assigner nor an auditor.
            updateTaskAssigner( dataEntities );
        }
    }

    /**
     * Issues one query per bill: it loads only the assigner field of the pmpt_task records whose
     * planid equals the bill id, overwrites it and saves the batch. If a plan has no stored tasks,
     * nothing is saved.
     */
    private void updateTaskAssigner(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            DynamicObject assigner = bill.getDynamicObject("assigner");
            List<DynamicObject> taskList = new ArrayList<>(8);

            QFilter planIdFilter = new QFilter("planid", "=", Long.valueOf(bill.getString("id")));
            DynamicObject[] taskArr = BusinessDataServiceHelper.load("pmpt_task", "assigner", new QFilter[]{planIdFilter});
            for (DynamicObject task : taskArr) {
                task.set( "assigner", assigner );
                taskList.add(task);
            }

            if (taskList.size() > 0) {
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[taskList.size()]));
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The anonymous validator acts only on submit. It reports problems with addErrorMessage
        // instead of throwing, so every bill and row in the batch is checked and all messages are
        // shown together.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                if ("submit".equals( getOperateKey())) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject bill = dataEntity.getDataEntity();
                        DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");
                        // An empty entry only adds the message; the loops below then iterate over
                        // nothing, so no further message comes from that bill.
                        if (CollectionUtils.isEmpty(tasks)) {
                            addErrorMessage( dataEntity, String.format( ResManager.loadKDString( "单据%s的分录中缺少任务行，请添加至少一条任务行。",
                                    "PmMasterPlanOp_13", SYSTEM_TYPE, new Object[0] ), bill.get( "billname" ).toString() ) );
                        }
                        for (DynamicObject taskEntity : tasks) {
                            DynamicObject preChangeTask = taskEntity.getDynamicObject("prechangetask");
                            DynamicObject workItem = taskEntity.getDynamicObject("workitem");

                            // A row bound to a work item must have the same work item as its
                            // pre-change task stored in pmpt_task. If the stored task has none, or
                            // a different one, the plan must be readjusted. A row with no pre-change
                            // task (a first plan or a new row) has nothing to compare with.
                            if (workItem != null && preChangeTask != null) {
                                // Reloads the full stored pmpt_task record, one query per such
                                // row, so the comparison uses the work item saved on the
                                // pre-change task rather than the value on the entry reference.
                                preChangeTask = BusinessDataServiceHelper.loadSingle(preChangeTask.getPkValue(), "pmpt_task" );
                                DynamicObject preWorkItem = preChangeTask.getDynamicObject("workitem");

                                if ( preWorkItem != null && workItem.getPkValue().equals( preWorkItem.getPkValue() ) ) {
                                    // 不变
                                }else {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%1$s中的任务%2$s所关联的督导工作项已更新，请重新调整计划。", "PmMasterPlanOp_14", SYSTEM_TYPE, new Object[0]), bill.get("billname").toString(), taskEntity.getString("number")));
                                }
                            }
                        }


                        // Project and org choose the calendar that TaskUtil.getDaysBetweenTwoDate
                        // uses to count working days.
                        DynamicObject project  = bill.getDynamicObject("project");
                        DynamicObject org  = bill.getDynamicObject("org");

                        for( DynamicObject taskEntity : tasks ) {
                            Date planStartTime = taskEntity.getDate( "planstarttime" );
                            Date planEndTime = taskEntity.getDate( "planendtime" );

                            // A row missing either date is not checked for working days.
                            if (planStartTime != null && planEndTime != null) {
                                // 校验计划开始时间与计划结束时间之间是否有工作日
                                BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate( project.getPkValue(), org.getPkValue(), planStartTime,
                                        planEndTime, "pmpt" );
                                // A zero count adds an error with both dates formatted in the
                                // current user's date format, and uses the row's seq value as the
                                // row number.
                                if (newAbsoluteDuration.compareTo( BigDecimal.ZERO) == 0) {
                                    String dateFormat = InteServiceHelper.getUserFormat( RequestContext.get().getCurrUserId() ).getDateFormat().getDateFormat();
                                    SimpleDateFormat sdf = new SimpleDateFormat( dateFormat );

                                    int seq = taskEntity.getInt( "seq" );
                                    String msg = String.format( ResManager.loadKDString( "任务分录第%1$s行，计划开始时间与结束时间之间没有工作日：计划开始时间为%2$s，结束时间为%3$s。请重新选择。", "PmMasterPlanOp_15", SYSTEM_TYPE, new Object[0] ), seq, sdf.format( planStartTime ), sdf.format( planEndTime ) );
                                    addErrorMessage( dataEntity, msg );
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 更新任务完成状态
     *
     * @param dataEntities
     */
    protected void updateTaskCompleteStatus(DynamicObject[] dataEntities) {
        Date currentDate = new Date();
        // Percent is compared with compareTo rather than equals, so 100 and 100.00 both count as
        // complete.
        BigDecimal oneHundred = BigDecimal.valueOf( 100 );

        for ( DynamicObject plan :dataEntities ) {
            DynamicObjectCollection taskEntries = plan.getDynamicObjectCollection( "taskentity" );

            if ( taskEntries == null || taskEntries.isEmpty() ) {
                // 没有任务行，不需要再根据任务行更新任务行的完成状态
                continue;
            }

            for ( DynamicObject task : taskEntries ) {
                DynamicObject relateTask = task.getDynamicObject( "relationtask" );
                BigDecimal percent = task.getBigDecimal( "percent" );
                if ( relateTask == null && percent.compareTo( oneHundred ) != 0  ) {
                    // 没有关联任务以及任务进度不是100的任务行才需要判断任务的完成状态
                    Date planStartTime = task.getDate( "planstarttime" );
                    Date planEndTime = task.getDate( "planendtime" );
                    Date expectTime = task.getDate("expecttime");
                    // 根据计划时间，判断任务完成情况
                    if ( DateUtil.compareByDay( planStartTime, currentDate ) > 0 &&
                            percent.compareTo( BigDecimal.ZERO ) == 0 ) {
                        // 任务未开始 = 计划开始时间大于系统当前时间，任务进度 = 0
                        task.set( "completionstatus", CompletionStatusEnum.UNSTART.getValue() );
                    } else if ( (expectTime != null) && (DateUtil.compareByDay( expectTime, planEndTime) > 0) && percent.compareTo( BigDecimal.ZERO ) > 0 ) {
                        // 预计滞后 = 预计时间 > 计划结束时间，任务进度 > 0
                        task.set( "completionstatus", CompletionStatusEnum.ESTIMATEDELAY.getValue() );
                    } else if ( DateUtil.compareByDay( planEndTime, currentDate ) < 0 ) {
                        // 任务逾期 = 计划结束时间小于系统当前时间
                        task.set( "completionstatus", CompletionStatusEnum.OVERDUE.getValue() );
                    } else {
                        // 任务进行中
                        task.set( "completionstatus", CompletionStatusEnum.PROGRESSING.getValue() );
                    }
                }
            }
        }
    }
    
    /**
     * 审核完成之后，将引用了变更前任务行的数据指向新的任务行
     *
     * @param dataEntities
     */
    protected void updateReference(DynamicObject[] dataEntities) {
        for ( DynamicObject plan : dataEntities ) {
            DynamicObjectCollection taskEntries = plan.getDynamicObjectCollection( "taskentity" );
            // 1、更新工时记录的引用任务
            Map<Object, DynamicObject> ref = taskEntries.stream()
                .filter( entry -> entry.getDynamicObject( "prechangetask" ) != null )
                .collect( Collectors
                .toMap( task -> task.getDynamicObject( "prechangetask" ).getPkValue(), task -> task ) );

            // Work hours are loaded with only their task field, and only those pointing at a
            // replaced task.
            QFilter taskFilter = new QFilter("task", "in", ref.keySet());
            DynamicObject[] workHourObjs = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(this.getAppId(), "workhours"), "task", new QFilter[] {taskFilter} );
            
            for ( DynamicObject workHour : workHourObjs ) {
                DynamicObject workHourTask = workHour.getDynamicObject( "task" );
                // Each matching work hour is given the new row that superseded its old task; the
                // whole array is then updated in one call.
                if (ref.containsKey( workHourTask.getPkValue() )) {
                    workHour.set( "task", ref.get( workHourTask.getPkValue() ) );
                }
            }

            SaveServiceHelper.update( workHourObjs );

            // Counts how many meeting tasks now point at each new row. For example, two pmpt_task
            // meeting records that referenced old task A give A's replacement row a
            // meetassigncount of 2.
            Map<Object, Integer> task2MeetCount = new HashMap<>(taskEntries.size());
            // 2、更新引用变更前任务的会议任务，并统计每个任务的会议任务下达次数
            QFilter meettasksFilter = new QFilter("meettask", "in", ref.keySet().toArray());
            DynamicObject[] meettasks = BusinessDataServiceHelper.load(
                "pmpt_task","meettask", new QFilter[]{meettasksFilter});

            for ( DynamicObject meettask : meettasks ) {
                DynamicObject curTask = ref.get(meettask.getDynamicObject("meettask").getPkValue());
                meettask.set("meettask", curTask);
                task2MeetCount.put(curTask.getPkValue(), task2MeetCount.getOrDefault(curTask.getPkValue(),0)+1);
            }
            // Only rows that received at least one meeting task get a new meetassigncount; the
            // others keep their current value.
            for (DynamicObject task : taskEntries) {
                if(task2MeetCount.containsKey(task.getPkValue())) {
                    task.set("meetassigncount", task2MeetCount.get(task.getPkValue()));
                }
            }
            // Skips the save when no meeting task referenced a replaced task.
            if(meettasks.length>0) SaveServiceHelper.save(meettasks);

            // 3、督导工作项关联到新的任务行
            List<DynamicObject> workItemList = new ArrayList<>(taskEntries.size());
            for (DynamicObject task : taskEntries) {
                DynamicObject workItem = task.getDynamicObject("workitem");
                if(workItem!=null) {
                    // Loads the full pmbs_workexecution record, one query per row with a work
                    // item, so the task link is set on the stored record before the batch update.
                    workItem = BusinessDataServiceHelper.loadSingle(workItem.getPkValue(), "pmbs_workexecution");
                    workItem.set("task", task);
                    workItemList.add(workItem);
                }
            }
            if (CollectionUtils.isNotEmpty(workItemList)) {
                SaveServiceHelper.update(workItemList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 根据操作类型，设置计划的状态以及任务的状态
     *
     * @param bill
     * @param operate
     */
    protected void changePlanStatus(DynamicObject bill, String operate) {
        DynamicObjectCollection taskEntries = bill.getDynamicObjectCollection( "taskentity" );
        List<Long> taskIds = taskEntries.stream()
                .map(entry -> Long.valueOf(entry.getPkValue().toString()))
                .collect(Collectors.toList());

        DynamicObject[] tasks = BusinessDataServiceHelper.load(taskIds.toArray(new Object[taskIds.size()]), EntityMetadataCache.getDataEntityType("pmpt_task" ));
        if ("submit".equals(operate)) {
            bill.set( "planstatus", PlanEnum.CHECKING.getValue() );
            changeTaskStatus(tasks,StatusEnum.UNCHECKED );
        } else {
            bill.set( "planstatus", PlanEnum.CREATEING.getValue() );
            changeTaskStatus(tasks,StatusEnum.TEMPSAVE );
        }
    }
    
    /**
     * Sets the given status on every loaded task and saves them in one call; a null or empty array
     * causes no save.
     */
    protected void changeTaskStatus(DynamicObject[] tasks,StatusEnum statusEnum) {

        if (tasks!=null && tasks.length>0){
            for (int i = 0; i < tasks.length;i++){
                DynamicObject task = tasks[i];
                task.set( "status" ,statusEnum.getValue());
            }
            SaveServiceHelper.save(tasks);
        }
    }

    /**
     * 发布计划，并将变更前计划置为历史计划
     *
     * @param dataEntities
     */
    protected void changeBillStatus(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            bill.set("planstatus", PlanEnum.PUBLISHED.getValue());
            DynamicObjectCollection currentTaskEntry = bill.getDynamicObjectCollection("taskentity");
            DynamicObject majorType = bill.getDynamicObject( "majortype" );
            String planTypeEnumValue = majorType.getString( "plantype" );

            QFilter filter;
            // When the major type's plantype is the main-plan value, the category is the single
            // majortype record whose plantype matches it; otherwise it is the bill's own major
            // type record.
            if ( planTypeEnumValue.equals( PlanTypeEnum.MAINPLAN.getValue() ) ) {
                // 主计划时，按计划类型查找所属计划分类
                filter = new QFilter( "plantype", "=", PlanTypeEnum.MAINPLAN.getValue() );
            } else {
                filter = new QFilter( "id", "=", majorType.getPkValue() );
            }

            DynamicObject planType = BusinessDataServiceHelper.loadSingle( MetaDataUtil.getEntityId(getAppId(),"majortype"), "",
                            new QFilter[] { filter } );

            DynamicObject preChangeTask = null;
            DynamicObject sourceTask = null;
            for ( DynamicObject currentEntry : currentTaskEntry ) {
                preChangeTask = currentEntry.getDynamicObject( "prechangetask" );
                sourceTask = currentEntry.getDynamicObject( "sourcetask" );

                // A row with no pre-change task or no source task, such as a row first added in
                // this plan, becomes its own source task. Later versions can then trace back to
                // it.
                if (preChangeTask == null || sourceTask == null) {
                    // 来源任务指向自身
                    currentEntry.set( "sourcetask", currentEntry );
                }
                currentEntry.set( "status", StatusEnum.CHECKED.getValue() );
                currentEntry.set( "islatest", DefaultEnum.YES.getValue() );
                currentEntry.set( "taskproject", bill.getDynamicObject( "project" ) );
                currentEntry.set("belongplantype",planType);
            }

            // Nothing in this block runs for a first plan, which has no pre-change plan, so
            // riskColorSet is only called for a changed plan.
            DynamicObject preChangePlan = bill.getDynamicObject("prechangeplan");
            if (preChangePlan != null) {
                DynamicObject preChangePlanObject = BusinessDataServiceHelper.loadSingle( preChangePlan.getPkValue(), MetaDataUtil.getDT(getAppId(),"masterplan"));
                if (preChangePlanObject != null) {
                    // 变更前计划置为历史计划
                    preChangePlanObject.set("planstatus", PlanEnum.HISTORY.getValue());
                    SaveServiceHelper.update(preChangePlanObject);

                    riskColorSet(currentTaskEntry);

                    // 变更前计划的任务改为非最新任务
                    DynamicObjectCollection preChangePlanTasks = preChangePlanObject.getDynamicObjectCollection("taskentity");
                    for(DynamicObject task:preChangePlanTasks){
                        // Null entries in the old plan's rows are skipped; the collection as a
                        // whole is still passed to the update.
                        if (task == null) continue;
                        task.set("islatest",DefaultEnum.NO.getValue());
                    }
                    SaveServiceHelper.update(preChangePlanTasks.toArray(new DynamicObject[preChangePlanTasks.size()]));
                }
            }
        }
    }

    /**
     * Loads the stored pmpt_task records for the current rows, with only the fields listed below.
     * RiskColorUtil.setColor recalculates their colours, and the records are written back with
     * update.
     */
    protected void riskColorSet(DynamicObjectCollection currentTaskEntry){
        // 计划变更后刷新风险预警颜色
        Set<Object> taskIds = currentTaskEntry.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String selectProperties = String.join(",", "id", "controllevel", "planendtime", "riskcolor", "islatest",
                "sourcetask", "prechangetask", "tasktype", "project", "belongplantype", "planid");
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmpt_task", selectProperties, new QFilter[]{new QFilter("id", "in", taskIds)});
        RiskColorUtil.setColor(getAppId(), tasks, true);
        SaveServiceHelper.update(tasks);
    }

    /**
     * 校验逻辑关系
     *
     * @param dataEntities
     */
    protected void verifyLogical(DynamicObject[] dataEntities) {
        for ( DynamicObject bill : dataEntities ) {

            if ("0".equals(bill.getPkValue().toString())) {
                // 新建时，提交无需执行此校验
                continue;
            }

            DynamicObjectCollection entries = bill.getDynamicObjectCollection( "taskentity" );
            StringBuilder sb = new StringBuilder();

            for ( int curIndex = 0; curIndex < entries.size(); curIndex++ ) {
                DynamicObject task = entries.get( curIndex );
                DynamicObject preTask = task.getDynamicObject( "pretask" );
                String logical = task.getString( "logical" );

                if ( preTask != null && StringUtil.isEmpty(logical) ) {
                    if ( sb.length() > 0 ) {
                        sb.append( ',' );
                        sb.append( curIndex + 1 );
                    } else {
                        sb.append( curIndex + 1 );
                    }
                }
            }
            if ( sb.length() != 0 ) {
                throw new KDBizException( String.format( ResManager.loadKDString( "第%s行已填写前置任务，需填写“逻辑关系”。", "PmMasterPlanOp_16", SYSTEM_TYPE, new Object[0] ), sb ) );
            }
        }
    }

    /**
     * 校验计划时间
     *
     * @param dataEntities
     */
    protected void verifyTaskDate(DynamicObject[] dataEntities) {
        for ( DynamicObject bill : dataEntities ) {

            if ("0".equals(bill.getPkValue().toString())) {
                // 新建时，提交无需执行此校验
                continue;
            }

            DynamicObjectCollection entries = bill.getDynamicObjectCollection( "taskentity" );
            // Keyed by each row's primary key as a string, so a row's pid string can find its
            // parent among the rows already visited.
            Map<String, DynamicObject> pkId2Task = new HashMap<>(entries.size());

            for ( DynamicObject task : entries ) {
                pkId2Task.put(task.getPkValue().toString(), task);
                // The parent is looked up only among rows already visited. A child is compared
                // with its parent only when the parent row comes earlier in the entry; otherwise
                // only the row's own start/end check applies. Dates here are compared to the
                // millisecond, not by day, and an empty date is not compared.
                DynamicObject parentTask = pkId2Task.get(task.getString("pid"));
                if (parentTask != null) {
                    // 有父项任务，子任务开始时间应该晚于或等于父任务开始时间
                    Date beginDate =  task.getDate("planstarttime");
                    Date parentBeginDate = parentTask.getDate("planstarttime");
                    // Equal start dates pass; only a child that starts strictly earlier than its
                    // parent throws.
                    if (beginDate != null && parentBeginDate != null && beginDate.compareTo(parentBeginDate) < 0) {
                        // 子任务开始时间小于父任务开始时间
                        String msg = String.format( ResManager.loadKDString( "任务名称为“%s”的计划开始日期应晚于上级任务的计划开始日期，请修改后再提交。","PmMasterPlanOp_17", SYSTEM_TYPE, new Object[0] ), task.getString("name") );
                        throw new KDBizException(msg); 
                    }

                    Date endDate =  task.getDate("planendtime");
                    Date parentEndDate = parentTask.getDate("planendtime");
                    // Only a child that ends strictly later than its parent throws; equal end
                    // dates pass.
                    if (endDate != null && parentEndDate != null && endDate.compareTo(parentEndDate) > 0) {
                        // 子任务结束时间大于父任务结束时间
                        String msg = String.format( ResManager.loadKDString( "任务名称为“%s”的计划结束日期，应早于上级任务的计划结束日期。","PmMasterPlanOp_18", SYSTEM_TYPE, new Object[0] ), task.getString("name") );
                        throw new KDBizException(msg);
                    }
                }
                if (task != null) {
                    Date endDate = task.getDate("planendtime"); // 任务结束时间
                    Date beginDate = task.getDate("planstarttime"); // 任务开始时间
                    // Equal start and end dates are allowed; only an end strictly before the start
                    // throws, naming the task.
                    if (endDate != null && beginDate != null && endDate.compareTo(beginDate) < 0 ) {
                        // result < 0 ， endDate 小于 beginDate
                        String msg = String.format( ResManager.loadKDString( "任务名称为“%s”的计划结束日期应早于该任务的计划开始日期，请修改后再提交。",
                                "PmMasterPlanOp_19", SYSTEM_TYPE, new Object[0] ), task.getString("name") );
                        throw new KDBizException(msg);
                    }

                }
            }
        }
    }

    /**
     * 校验是否存在空的任务名称
     *
     * @param dataEntities
     */
    protected void verifyNameNotNull(DynamicObject[] dataEntities) {
        for ( DynamicObject bill : dataEntities ) {
            DynamicObjectCollection tasks = bill.getDynamicObjectCollection( "taskentity" );
            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < tasks.size(); i++ ) {
                DynamicObject task = tasks.get( i );
                if ( StringUtils.isEmpty( task.getString( "name" ) ) ) {
                    if ( sb.length() > 0 ) {
                        sb.append( '，' );
                        sb.append( i + 1 );
                    } else {
                        sb.append( i + 1 );
                    }
                }
            }
            if ( sb.length() > 0 ) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString( "请填写第%s行：“任务名称”。", "PmMasterPlanOp_20", SYSTEM_TYPE, new Object[0] ),
                                sb ) );
            }
        }
    }

    /**
     * For each row, loads every transaction type it references by its fbasedataid_id, one query
     * per reference. The row is flagged if any type's number equals the RESULT value. A flagged
     * row with an empty taskresultdocentry throws on the first such row, with a 1-based row
     * number. A bill with no task rows returns at once.
     */
    protected void checkExistResultDoc(DynamicObject bill) {
        DynamicObjectCollection tasks = bill.getDynamicObjectCollection( "taskentity" );
        if ( tasks.size() <= 0 ) {
            return;
        }

        for ( int i = 0; i < tasks.size(); i++ ) {
            boolean hasResultDoc = false;
            DynamicObjectCollection txCollect = tasks.get( i ).getDynamicObjectCollection( "transactiontype" );
            for ( DynamicObject tx : txCollect ) {
                Long baseDataId = tx.getLong( "fbasedataid_id" );
                DynamicObject txType = BusinessDataServiceHelper.loadSingle( baseDataId, MetaDataUtil.getEntityId( getAppId(), "transactiontype" ) );
                // Objects.equals keeps a record whose number is null from failing the comparison;
                // such a record simply does not flag the row.
                if ( Objects.equals( TransactionTypeEnum.RESULT.getValue(), txType.get( "number" ) ) ) {
                    hasResultDoc = true;
                }
            }
            if (hasResultDoc) {
                DynamicObjectCollection resultDocCollection = tasks.get(i).getDynamicObjectCollection("taskresultdocentry");
                if (resultDocCollection.size() <= 0) {
                    String msg = String.format(ResManager.loadKDString("请录入当前计划第%s行：“成果明细”。", "PmMasterPlanOp_21", SYSTEM_TYPE, new Object[0]), i + 1);
                    throw new KDBizException(msg);
                }
            }
        }
    }

}
