/*
 * Loads a model's nested Parser by reflection, streams the given file through it and prints the
 * resulting model. A contract error exits with status 1, a wrong argument count exits with 2, and
 * any other exception escapes main.
 */
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.map.ObjectMapper;

import java.io.File;

/**
 * Example caller: parses a JSON file with a model's Parser, through the streaming path, and
 * prints the model.
 *
 * Usage: ParseJson MODEL_CLASS JSON_FILE, e.g. com.amazon.atv.title.Title example/title.json
 */
public class ParseJson {
    public static void main(final String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ParseJson MODEL_CLASS JSON_FILE");
            System.exit(2);
        }
        final ObjectMapper mapper = new ObjectMapper();
        // The binary name Outer$Parser names a nested class called Parser, which must have a
        // public constructor taking an ObjectMapper for this lookup to succeed.
        final JacksonJsonParser<?> modelParser = (JacksonJsonParser<?>) Class.forName(args[0] + "$Parser")
                .getConstructor(ObjectMapper.class).newInstance(mapper);
        try (JsonParser parser = mapper.getJsonFactory().createJsonParser(new File(args[1]))) {
            // The model parser is handed a stream that already sits on the root's first token, the
            // same way ParseBoth.parseStream does it.
            parser.nextToken();
            System.out.println(modelParser.parse(parser));
        } catch (final JsonContractException e) {
            System.err.println("contract error: " + e.getMessage());
            System.exit(1);
        }
    }
}
