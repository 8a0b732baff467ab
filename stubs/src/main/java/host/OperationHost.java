// Stand-in for the host platform's operation service, and the start of this project:
//   OperationHost <data file> <entity> <operation key> <bill id>...
// It reads the data file into the stand-in store, runs PmMasterPlanOp on the bills as the host
// does, and writes the store back only when the operation goes through.
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmpt.opplugin.plans.PmMasterPlanOp;

public class OperationHost {

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: OperationHost <data file> <entity> <operation key> <bill id>...");
            System.exit(2);
        }
        System.exit(run(System.out, args));
    }

    /** Runs the operation; prints what was done or why not; 0 when done, 1 when refused. */
    public static int run(PrintStream out, String... args) throws IOException {
        Path file = Path.of(args[0]);
        String key = args[2];
        DataStore.read(file);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(args[1]);
        PmMasterPlanOp plugIn = new PmMasterPlanOp();
        plugIn.setBillEntityType(entityType);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        Object[] ids = Arrays.stream(args, 3, args.length).map(Long::valueOf).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, entityType);

        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorArgs);
        ExtendedDataEntity[] dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setOperateKey(key);
            validator.setDataEntities(dataEntities);
            validator.validate();
            errors.addAll(validator.getErrorMessages());
        }
        if (!errors.isEmpty()) {
            errors.forEach(out::println);
            return 1;
        }

        // The host's transaction: an exception rolls it back, so the data file is left as it was.
        try {
            plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(key, bills));
            SaveServiceHelper.save(bills);
            plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(key, bills));
        } catch (KDBizException e) {
            out.println(e.getMessage());
            return 1;
        }
        DataStore.write(file);
        out.println(key + " done on " + bills.length + " " + args[1] + " bill(s): "
                + Arrays.toString(Arrays.stream(bills).map(DynamicObject::getPkValue).toArray()));
        return 0;
    }
}
