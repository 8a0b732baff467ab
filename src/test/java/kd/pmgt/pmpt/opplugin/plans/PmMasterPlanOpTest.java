/*
 * Runs the master-plan operation plug-in end to end on a copy of the sample data and checks what
 * it stores and prints. Each test edits records in the shared static DataStore through load and
 * save. run then writes the store to a temp file, calls OperationHost.run with that file, entity
 * pmpt_masterplan, an operation key and bill ids, and rereads the file so assertions see only what
 * the operation wrote. refused also demands exit code 1 and an unchanged file. Because the store
 * is static, sampleStore rereads the sample before every test, and tests with several cases reread
 * it between cases.
 */
package kd.pmgt.pmpt.opplugin.plans;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.DataStore;
import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each operation runs through OperationHost, the README's start, on a data file made from the sample
 * store stubs/plans.json (a published plan 1 and its changed version 2) with the changes each test makes.
 */
class PmMasterPlanOpTest {

    /**
     * Relative, so it resolves against the working directory, and the tests must run from the
     * directory that holds stubs.
     */
    private static final Path SAMPLE = Path.of("stubs/plans.json");

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so operations never
     * write to the sample file.
     */
    @TempDir
    Path dir;

    /**
     * The per-test data file that OperationHost reads and writes.
     */
    private Path data;
    /**
     * Collects what OperationHost prints; run resets it so it holds only the latest operation's
     * output.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void sampleStore() throws IOException {
        // Only the path is set here; the file itself is first written by run.
        data = dir.resolve("plans.json");
        // Replaces the static store wholesale, dropping whatever an earlier test saved.
        DataStore.read(SAMPLE);
    }

    /** Writes the store as the test changed it, runs the operation on that file and reads back what it wrote. */
    private int run(String key, String... ids) throws IOException {
        // OperationHost reads the file, not the in-memory store, so edits made with save reach it
        // only through this write.
        DataStore.write(data);
        printed.reset();
        // Arguments in OperationHost's order: data file, entity, operation key, then the bill ids;
        // for example run("submit", "3", "2") validates bills 3 and 2 together.
        String[] args = Stream.concat(Stream.of(data.toString(), "pmpt_masterplan", key), Stream.of(ids)).toArray(String[]::new);
        // Autoflush and UTF-8 so the Chinese messages read back intact through
        // printed.toString(UTF_8).
        int code = OperationHost.run(new PrintStream(printed, true, StandardCharsets.UTF_8), args);
        // OperationHost may change the store in memory before it refuses, but it writes the file
        // only on success; rereading the file discards such partial changes.
        DataStore.read(data);
        return code;
    }

    /** Runs an operation that must be refused and leave the data file as it was; returns what it printed. */
    private String refused(String key, String... ids) throws IOException {
        // Writing first makes before the exact text that run writes again at its start, so an
        // unchanged file afterwards shows the operation did not write back.
        DataStore.write(data);
        String before = Files.readString(data);
        // 1 is OperationHost's code both for validator errors and for a KDBizException thrown in
        // the transaction.
        assertEquals(1, run(key, ids));
        assertEquals(before, Files.readString(data));
        // One printed line per validator error, or the exception's message.
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static DynamicObject load(String entity, long id) {
        // The id comes first, then the entity number.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static DynamicObject plan(long id) {
        return load("pmpt_masterplan", id);
    }

    private static void save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    private static DynamicObject ref(long id) {
        // No type and no parent: when saved inside a record, DataStore writes it as its plain
        // values only, here just {"id": n}.
        DynamicObject reference = new DynamicObject(null, null);
        reference.set("id", id);
        return reference;
    }

    private static Date at(String dateTime) {
        // Parses an ISO local date-time such as 2027-01-09T09:00 in the system zone, the zone
        // SimpleDateFormat also uses when DataStore writes it back.
        return Date.from(LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Midnight of the day so many days from today. */
    private static Date fromToday(int days) {
        // Midnight keeps the date independent of the hour the test runs, so day-based comparisons
        // against today stay stable.
        return Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DynamicObject addRow(DynamicObject plan, long id, Date start, Date end, int percent) {
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("taskentity");
        // With the plan as parent, DataStore.save walks up from the row and stores the whole plan.
        DynamicObject row = new DynamicObject(null, plan);
        row.set("id", id);
        // 1-based and after the existing rows: on a plan with three rows the new row gets seq 4.
        row.set("seq", rows.size() + 1);
        row.set("name", "Task " + id);
        row.set("planstarttime", start);
        row.set("planendtime", end);
        row.set("percent", BigDecimal.valueOf(percent));
        // Added to the plan's live collection, so the row is stored when the plan is next saved.
        rows.add(row);
        return row;
    }

    @Test
    void submitMakesThePlanCheckingAndItsTasksUnchecked() throws IOException {
        assertEquals(0, run("submit", "2"));

        assertEquals("submit done on 1 pmpt_masterplan bill(s): [2]", printed.toString(StandardCharsets.UTF_8).trim());
        assertEquals("checking", plan(2).getString("planstatus"));
        // Tasks 21 to 23 belong to plan 2 and must become B, StatusEnum.UNCHECKED.
        for (long task : new long[] {21, 22, 23}) {
            assertEquals("B", load("pmpt_task", task).getString("status"));
        }
        // Task 11 of plan 1 must keep C and plan 1 must stay published, so submit touches only the
        // bills it was given.
        assertEquals("C", load("pmpt_task", 11).getString("status"));
        assertEquals("published", plan(1).getString("planstatus"));
    }

    @Test
    void validatorReportsEveryErrorOfEveryBillTogether() throws IOException {
        // Has an entity type, so it is stored under pmpt_masterplan, but it has no taskentity rows
        // at all.
        DynamicObject empty = new DynamicObject(EntityMetadataCache.getDataEntityType("pmpt_masterplan"), null);
        empty.set("id", 3L);
        empty.set("billname", "Empty plan");
        save(empty);
        DynamicObject plan = plan(2);
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("taskentity");
        rows.get(0).set("workitem", ref(501)); // its pre-change task 11 has work item 500
        rows.get(1).set("workitem", ref(500)); // its pre-change task 12 has none
        rows.get(2).set("planstarttime", at("2027-01-09T09:00")); // a Saturday
        rows.get(2).set("planendtime", at("2027-01-10T18:00")); // the Sunday after
        addRow(plan, 24, null, null, 0).set("workitem", ref(500)); // a new row: no pre-change task, no error
        save(plan);

        // Bill 3 is listed first, and both bills are validated in one pass before anything is
        // saved.
        String message = refused("submit", "3", "2");

        // Each expected message is checked with contains, so the test does not fix their order.
        assertTrue(message.contains("单据Empty plan的分录中缺少任务行，请添加至少一条任务行。"), message);
        assertTrue(message.contains("单据Depot master plan (change 1)中的任务T-001所关联的督导工作项已更新"), message);
        assertTrue(message.contains("单据Depot master plan (change 1)中的任务T-002所关联的督导工作项已更新"), message);
        assertTrue(message.contains("任务分录第3行，计划开始时间与结束时间之间没有工作日：计划开始时间为2027-01-09，结束时间为2027-01-10。"), message);
        // Exactly four lines, one per expected error, so the new row 24 and the rest of plan 2 add
        // none.
        assertEquals(4, message.trim().split("\n").length, message);
    }

    private void assertSubmitStops(String expected, Consumer<DynamicObjectCollection> change) throws IOException {
        // Each case starts from the sample again, because refused reread a file that still holds
        // the previous case's edit.
        DataStore.read(SAMPLE);
        DynamicObject plan = plan(2);
        change.accept(plan.getDynamicObjectCollection("taskentity"));
        save(plan);
        String message = refused("submit", "2");
        assertTrue(message.contains(expected), message);
    }

    @Test
    void submitChecksStopTheSubmitButANewBillSkipsTheLogicalDateAndPersonChecks() throws IOException {
        // Row 1 loses all its result documents.
        assertSubmitStops("请录入当前计划第1行：“成果明细”。", rows -> rows.get(0).getDynamicObjectCollection("taskresultdocentry").clear());
        // Row 2 loses its logical relation and row 3 gains a predecessor; the expected message
        // joins both row numbers as 2,3.
        assertSubmitStops("第2,3行已填写前置任务，需填写“逻辑关系”。", rows -> {
            rows.get(1).set("logical", null);
            rows.get(2).set("pretask", ref(21));
        });
        // Moves Build's start to 2027-01-01, and the message requires a start later than the
        // parent task's start.
        assertSubmitStops("任务名称为“Build”的计划开始日期应晚于上级任务的计划开始日期", rows -> rows.get(1).set("planstarttime", at("2027-01-01T09:00")));
        // Sets Build's end to 2027-02-08 09:00, and the message requires an end earlier than the
        // parent task's end.
        assertSubmitStops("任务名称为“Build”的计划结束日期，应早于上级任务的计划结束日期", rows -> rows.get(1).set("planendtime", at("2027-02-08T09:00")));
        assertSubmitStops("任务名称为“Handover”的计划结束日期", rows -> {
            // Handover's start at 17:00 comes after its end at 09:00 on the same day; only the
            // message prefix is checked.
            rows.get(2).set("planstarttime", at("2027-02-08T17:00"));
            rows.get(2).set("planendtime", at("2027-02-08T09:00"));
        });
        // Gives row 1's first cooperation person id 7, which the expected message shows is also
        // the row's responsible person.
        Consumer<DynamicObjectCollection> samePerson = rows -> rows.get(0).getDynamicObjectCollection("multicooperationperson").get(0).set("fbasedataid_id", 7L);
        assertSubmitStops("第1行 ：任务名称“Design”不允许协办人与责任人为同一人", samePerson);

        DataStore.read(SAMPLE);
        DynamicObject plan = plan(2);
        DynamicObject child = plan.getDynamicObjectCollection("taskentity").get(1);
        child.set("planstarttime", null); // an empty date is not compared with the parent's
        // With percent 100 and no start date, row 2 passes every submit check, so this submit goes
        // through.
        child.set("percent", BigDecimal.valueOf(100));
        save(plan);
        assertEquals(0, run("submit", "2"));

        DataStore.read(SAMPLE);
        DynamicObject newBill = plan(2);
        // Id 0 matches no stored record, so save adds a new bill with id 0 beside plan 2 instead
        // of replacing plan 2.
        newBill.set("id", 0L);
        DynamicObjectCollection rows = newBill.getDynamicObjectCollection("taskentity");
        rows.get(1).set("logical", null);
        rows.get(1).set("planstarttime", at("2027-01-01T09:00"));
        samePerson.accept(rows);
        save(newBill);
        // A missing logical relation, a start before the parent's and the same person would each
        // stop a stored bill, yet the new bill submits.
        assertEquals(0, run("submit", "0"));
        assertEquals("checking", plan(0).getString("planstatus"));
    }

    @Test
    void submitSetsTheCompletionStatusOfOpenRowsByDayAgainstToday() throws IOException {
        DynamicObject plan = plan(2);
        // Only the six rows below remain, so rows.get(i) lines up with expected[i].
        plan.getDynamicObjectCollection("taskentity").clear();
        // Starts tomorrow at 0%: expected unstart.
        addRow(plan, 61, fromToday(1), fromToday(15), 0);
        // Ended two days ago at 20%, but expected to finish in three days: estimatedelay.
        addRow(plan, 62, fromToday(-10), fromToday(-2), 20).set("expecttime", fromToday(3));
        // Ended yesterday at 50%: overdue.
        addRow(plan, 63, fromToday(-10), fromToday(-1), 50);
        // Ends today at 50%: still progressing, so a row counts as overdue only once its end day
        // has passed.
        addRow(plan, 64, fromToday(-10), fromToday(0), 50);
        // A complete row is left alone; the marker value kept shows the field was not rewritten.
        addRow(plan, 65, fromToday(-10), fromToday(-2), 100).set("completionstatus", "kept");
        DynamicObject related = addRow(plan, 66, fromToday(-10), fromToday(-2), 50);
        // A row with a relation task also keeps its status, even though it is late and half done.
        related.set("relationtask", ref(99));
        related.set("completionstatus", "kept");
        save(plan);

        assertEquals(0, run("submit", "2"));

        String[] expected = {"unstart", "estimatedelay", "overdue", "progressing", "kept", "kept"};
        DynamicObjectCollection rows = plan(2).getDynamicObjectCollection("taskentity");
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], rows.get(i).getString("completionstatus"), "row " + (i + 1));
        }
    }

    @Test
    void unsubmitReturnsThePlanToCreatingAndItsTasksToTempSave() throws IOException {
        assertEquals(0, run("submit", "2"));
        // Unsubmit runs on the file the submit wrote, so it reverses a real submit.
        assertEquals(0, run("unsubmit", "2"));

        assertEquals("creating", plan(2).getString("planstatus"));
        for (long task : new long[] {21, 22, 23}) {
            // A is StatusEnum.TEMPSAVE.
            assertEquals("A", load("pmpt_task", task).getString("status"));
        }
    }

    @Test
    void auditPublishesAChangedMainPlanAndMakesTheOldPlanHistory() throws IOException {
        DynamicObject plan = plan(2);
        DynamicObject mainPlanType = ref(7); // not a stored record: a main plan's type is found by plantype
        mainPlanType.set("plantype", "mainplan");
        plan.set("majortype", mainPlanType);
        save(plan);
        DynamicObject lateTask = load("pmpt_task", 22);
        // Task 22's stored end moves to yesterday so that its risk color turns red while task 21
        // stays green.
        lateTask.set("planendtime", fromToday(-1));
        save(lateTask);

        assertEquals(0, run("audit", "2"));

        assertEquals("published", plan(2).getString("planstatus"));
        // Rows 1 and 2 must trace back to their pre-change tasks 11 and 12, while row 3 names its
        // own id 23.
        long[] sourceTasks = {11, 12, 23};
        DynamicObjectCollection rows = plan(2).getDynamicObjectCollection("taskentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            assertEquals("C", row.getString("status"));
            // 1 is DefaultEnum.YES: the new rows become the latest tasks.
            assertEquals("1", row.getString("islatest"));
            assertEquals(100L, row.getDynamicObject("taskproject").getPkValue());
            // Type 1 rather than the majortype's id 7.
            assertEquals(1L, row.getDynamicObject("belongplantype").getPkValue());
            assertEquals(sourceTasks[i], row.getDynamicObject("sourcetask").getPkValue());
        }
        // The replaced plan becomes history, and every one of its rows is marked 0, no longer the
        // latest.
        assertEquals("history", plan(1).getString("planstatus"));
        plan(1).getDynamicObjectCollection("taskentity").forEach(row -> assertEquals("0", row.getString("islatest")));
        assertEquals("green", load("pmpt_task", 21).getString("riskcolor"));
        assertEquals("red", load("pmpt_task", 22).getString("riskcolor"));
    }

    @Test
    void auditOfAFirstPlanOfAnotherTypeTakesTheChosenTypeAndLeavesOtherPlansAlone() throws IOException {
        // Plan 1 has no earlier version; it is set to checking and given a type other than the
        // main plan, with id 2.
        DynamicObject plan = plan(1);
        DynamicObject specialType = ref(2);
        specialType.set("plantype", "specialplan");
        plan.set("majortype", specialType);
        plan.set("planstatus", "checking");
        save(plan);

        assertEquals(0, run("audit", "1"));

        assertEquals("published", plan(1).getString("planstatus"));
        for (DynamicObject row : plan(1).getDynamicObjectCollection("taskentity")) {
            // Rows take the chosen type's id 2 and, having no earlier task, name themselves as
            // their source.
            assertEquals(2L, row.getDynamicObject("belongplantype").getPkValue());
            assertEquals(row.getPkValue(), row.getDynamicObject("sourcetask").getPkValue());
        }
        // Plan 2 must be untouched: it stays creating, its rows get no islatest, and task 11 gets
        // no risk color.
        assertEquals("creating", plan(2).getString("planstatus"));
        assertNull(plan(2).getDynamicObjectCollection("taskentity").get(0).get("islatest"));
        assertNull(load("pmpt_task", 11).get("riskcolor"));
    }

    @Test
    void auditPointsWhatReferredToThePreChangeTasksAtTheNewRows() throws IOException {
        DynamicObject meeting = new DynamicObject(EntityMetadataCache.getDataEntityType("pmpt_task"), null);
        meeting.set("id", 33L);
        // A meeting task that points at pre-change task 12, beside the sample's references to task
        // 11.
        meeting.set("meettask", ref(12));
        save(meeting);

        assertEquals(0, run("audit", "2"));

        // References to task 11 now point at row 21, and those to task 12 point at row 22.
        assertEquals(21L, load("pmpt_workhours", 41).getDynamicObject("task").getPkValue());
        assertEquals(21L, load("pmpt_task", 31).getDynamicObject("meettask").getPkValue());
        assertEquals(21L, load("pmpt_task", 32).getDynamicObject("meettask").getPkValue());
        assertEquals(22L, load("pmpt_task", 33).getDynamicObject("meettask").getPkValue());
        DynamicObjectCollection rows = plan(2).getDynamicObjectCollection("taskentity");
        // Row 1 counts the two meeting tasks 31 and 32, row 2 only task 33, and row 3 has none,
        // left unset rather than 0.
        assertEquals(2, rows.get(0).getInt("meetassigncount"));
        assertEquals(1, rows.get(1).getInt("meetassigncount"));
        assertNull(rows.get(2).get("meetassigncount"));
        assertEquals(21L, load("pmbs_workexecution", 500).getDynamicObject("task").getPkValue());
    }

    @Test
    void afterAuditTheAuditorBecomesTheAssignerOnlyWhenNoneIsSetAndThePlansTasksGetIt() throws IOException {
        // With no assigner on plan 2, audit must set user 9 on the plan and copy it to tasks 21 to
        // 23.
        assertEquals(0, run("audit", "2"));

        assertEquals(9L, plan(2).getDynamicObject("assigner").getPkValue());
        for (long task : new long[] {21, 22, 23}) {
            assertEquals(9L, load("pmpt_task", task).getDynamicObject("assigner").getPkValue());
        }
        // Task 11 of plan 1 gets no assigner.
        assertNull(load("pmpt_task", 11).get("assigner"));

        // Second case from a fresh sample: a preset assigner 5 is kept and still copied to the
        // tasks.
        DataStore.read(SAMPLE);
        DynamicObject plan = plan(2);
        plan.set("assigner", ref(5));
        save(plan);
        assertEquals(0, run("audit", "2"));
        assertEquals(5L, plan(2).getDynamicObject("assigner").getPkValue());
        assertEquals(5L, load("pmpt_task", 21).getDynamicObject("assigner").getPkValue());
    }

    @Test
    void verifyNameNotNullListsTheRowsWithNoName() {
        // Called directly, without OperationHost or any data file.
        PmMasterPlanOp op = new PmMasterPlanOp();
        // The sample's plan 2 has a name on every row.
        assertDoesNotThrow(() -> op.verifyNameNotNull(new DynamicObject[] {plan(2)}));

        DynamicObject plan = plan(2);
        // An empty string counts as no name, just as null does.
        plan.getDynamicObjectCollection("taskentity").get(0).set("name", "");
        addRow(plan, 24, fromToday(1), fromToday(5), 0).set("name", null);
        KDBizException e = assertThrows(KDBizException.class, () -> op.verifyNameNotNull(new DynamicObject[] {plan}));
        // Row numbers are 1-based positions joined by a full-width comma: row 1 and the added row
        // 4.
        assertEquals("请填写第1，4行：“任务名称”。", e.getMessage());
    }
}
