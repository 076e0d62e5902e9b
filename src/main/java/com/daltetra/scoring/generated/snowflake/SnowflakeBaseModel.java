package com.daltetra.scoring.generated.snowflake;

import com.google.gson.stream.JsonReader;
import com.daltetra.scoring.Observation;

import java.io.File;
import java.io.StringReader;
import java.util.Scanner;

public class SnowflakeBaseModel {

    public SnowflakeBaseModel() {
        // The import directory comes from a system property; if it is unset, new File(null) throws
        // before the try below and construction fails.
        File importDirectory = new File(System.getProperty("com.snowflake.import_directory"));
        // Only the first line of the file is read. A missing or empty file is ignored, so
        // construction still succeeds without the attribution property.
        try(Scanner applicationStringScanner = new Scanner(new File(importDirectory,"daltetra-app-str.txt"))) {
            System.setProperty("com.snowflake.partner_attribution", applicationStringScanner.nextLine());
        }catch (Exception e) {
            // do nothing, this will happen if the application string cannot be found
        }
    }

    /**
     * Transform the JSON string given as input into a Observation
     * which will be used to get the prediction
     * */
    protected Observation observationFromInput(String input, Observation.Builder obsBuilder) throws Exception {
        // Expects one flat JSON object. Nested objects and arrays are skipped, and nothing after
        // the closing brace is read.
        try(JsonReader reader = new JsonReader(new StringReader(input))) {
            // Lenient mode also accepts input that is not strict JSON, such as unquoted names or
            // single quotes.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (reader.peek()) {
                    case NUMBER:
                        // All numbers become doubles, so integers and decimals reach the builder
                        // the same way.
                        obsBuilder.with(name, reader.nextDouble());
                        break;
                    case STRING:
                        obsBuilder.with(name, reader.nextString());
                        break;
                    case BOOLEAN:
                        // Booleans are passed as the strings "true" or "false", not as numbers.
                        obsBuilder.with(name, Boolean.toString(reader.nextBoolean()));
                        break;
                    case NULL:
                        // The with method won't accept null values, it's ok for us to have a null set as a String
                        // because we treat everything the same way, so we can cheat here
                        obsBuilder.with(name, (String) null);
                        reader.nextNull();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
        }

        // A repeated key calls with() again for the same name; which value wins depends on the
        // builder.
        return obsBuilder.build();
    }
}
