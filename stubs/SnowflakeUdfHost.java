/*
 * Stand-in for Snowflake's side of a Java UDF, the host that cannot run here: it sets
 * com.snowflake.import_directory to the folder given first on the command line, creates the
 * handler class named second by reflection, passes each line of stdin to its
 * snowflakePredictObject and prints what comes back.
 *
 * Usage: java -cp 'target/classes:target/lib/*' stubs/SnowflakeUdfHost.java <import directory> <handler class>
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class SnowflakeUdfHost {
    public static void main(String[] args) throws Exception {
        System.setProperty("com.snowflake.import_directory", args[0]);
        Object handler = Class.forName(args[1]).getDeclaredConstructor().newInstance();
        Method predict = handler.getClass().getMethod("snowflakePredictObject", String.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println(predict.invoke(handler, line));
        }
    }
}
