package org.example.analysis2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PomFileHandler {
    private static final Logger log = LoggerFactory.getLogger(PomFileHandler.class);
    /**
     * Replaces the whole file, because it is truncated on open. The text is written in the
     * encoding that the model's XML declaration names, UTF-8 when it names none. A failure is
     * thrown as UncheckedIOException, so the caller does not go on without the pom.
     */
    public void writePom(File pomFile, Model updatedModel) {
        // 将更新后的 Model 对象写回 pom.xml 文件
        Writer writer = null;
        try {
            String encoding = updatedModel.getModelEncoding() != null ? updatedModel.getModelEncoding() : "UTF-8";
            writer = new OutputStreamWriter(new FileOutputStream(pomFile), encoding);
            MavenXpp3Writer pomWriter = new MavenXpp3Writer();
            pomWriter.write(writer, updatedModel);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write " + pomFile, e);
        }finally{
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                log.debug("IOException");
            }
        }
    }
    /**
     * Returns null if the file cannot be opened or parsed, so callers have to check. The encoding
     * is taken from the file itself.
     */
    public Model readPom(File pomFile) {
        MavenXpp3Reader reader = new MavenXpp3Reader();
        Model model=null;
        InputStream pomFileReader=null;
        try {
            pomFileReader = new FileInputStream(pomFile);
            model = reader.read(pomFileReader);
        } catch (XmlPullParserException | IOException e) {
            log.error("XmlPullParserException | IOException");
        } finally {
            if (pomFileReader != null) {
                try {
                    pomFileReader.close();
                } catch (IOException e) {
                    log.error("IOException");
                }
            }
        }

        // Stores the source file on the model so later code can recover the file and its
        // directory.
        if (model!= null) {
            model.setPomFile(pomFile); // 设置pomFile属性的值
        }
        return model;
    }
}
