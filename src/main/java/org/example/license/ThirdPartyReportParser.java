package org.example.license;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdPartyReportParser {
    private static final Logger log = LoggerFactory.getLogger(ThirdPartyReportParser.class);

    /**
     * Returns GAV to license names, only for GAVs in direct; a null direct yields an empty map. On
     * a read error, entries parsed so far are returned.
     */
    public Map<String,List<String>> parseReport(String reportPath, Set<String> direct) {
        Map<String, List<String>> map   = new HashMap<>();
        String line;
        try(BufferedReader reader = new BufferedReader(new FileReader(reportPath))){
            while((line = reader.readLine()) != null){
                // Entry lines start with five spaces and a parenthesis.
                if (line.startsWith("     (")){//not 4 spaces
                    // entry: (License A) (License B) Name (group:artifact:version - url)
                    String licensePart = line.substring(0, line.lastIndexOf(" (")).trim();


                    // For "(MIT) (Apache-2.0) Foo", index points at the last ") ", giving "(MIT)
                    // (Apache-2.0)". Without ") " index is -1 and the string becomes empty, so no
                    // licenses.
                    int index = licensePart.lastIndexOf(") ");
                    String licensesString = licensePart.substring(0, index + 1).trim();//just: (License A) (License B)

                    String gavPart = line.substring(line.lastIndexOf(" ("));// (group:artifact:version - url)
                    // entries without " - " carry no GAV and are skipped
                    gavPart = gavPart.trim();
                    String gav;
                    try {
                        gav = gavPart.substring(1, gavPart.indexOf(" - ")).trim();
                    }catch (StringIndexOutOfBoundsException e){
                        log.debug("StringIndexOutOfBoundsException");
                        continue;
                    }
                    if (direct == null || !direct.contains(gav)){
                        continue;
                    }
                    List<String> licenses = parseLicenses(licensesString);
                    // A later line for the same GAV replaces the earlier licenses.
                    map.put(gav, licenses);
                    log.debug("{}-->{}",gav,licenses);
                }
            }
        }
        catch (IOException e) {
            log.info("IOException");
        }
        return map;
    }

    /**
     * Parses a string of licenses enclosed in parentheses and separated by spaces.
     *
     * The method handles cases with and without parentheses and returns a list of individual
     * license strings.
     *
     * Examples:
     * - Input: "(BSD-3-Clause)"
     *   Output: ["BSD-3-Clause"]
     * - Input: "(MIT License) (Apache-2.0)"
     *   Output: ["MIT License", "Apache-2.0"]
     * - Input: "Apache-2.0"
     *   Output: ["Apache-2.0"]
     *
     */
    public List<String> parseLicenses(String licensesString) {
        // Initialize an empty list to store the extracted licenses
        List<String> elements = new ArrayList<>();

        // Check if the input string is null or empty
        if ( licensesString == null || licensesString.trim().length() == 0) {
            return elements;
        }

        // Split the input string by ") (" to separate licenses
        // enclosed in parentheses or multiple license strings.
        String[] parts = licensesString.split("\\) \\(");
        // Splitting "(MIT License) (Apache-2.0)" gives "(MIT License" and "Apache-2.0)"; at most
        // one bracket is stripped from each end.
        for (String part : parts) {
            // Trim each part to remove leading or trailing spaces
            String trimmed = part.trim();

            int n = trimmed.length();

            //decide start and end
            int start =  trimmed.charAt(0) == '(' ? 1 : 0;
            int end = trimmed.charAt(n-1)== ')'?n-1:n;

                elements.add(trimmed.substring(start, end));

        }
        return elements;
    }


}
