package org.eclipse.alf.security.sso.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class FileIOHelperTest {

    @Test
    public void normalizePathUnifiesSeparators() {
        assertEquals("/srv/app/WEB-INF/lib/", FileIOHelper.normalizePath("/srv/app///WEB-INF\\\\lib//"));
        assertEquals("C:/gk/conf", FileIOHelper.normalizePath("C:\\gk\\conf"));
        assertEquals("/", FileIOHelper.normalizePath("/"));
        assertNull(FileIOHelper.normalizePath(null));
    }

    @Test
    public void resolveFilepathOnlyResolvesRelativePaths() {
        assertEquals("/base/conf/ks.jks", FileIOHelper.resolveFilepath("/base/", "conf/ks.jks"));
        assertEquals("/abs/ks.jks", FileIOHelper.resolveFilepath("/base", "/abs/ks.jks"));
        assertEquals("file:/x/ks.jks", FileIOHelper.resolveFilepath("/base", "file:/x/ks.jks"));
        assertEquals("ks.jks", FileIOHelper.resolveFilepath(null, "ks.jks"));
    }

    @Test
    public void loadResourceFindsFilesAndClassPathAndGivesNullOtherwise() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "fileiohelpertest");
        dir.mkdirs();
        File f = new File(dir, "conf.xml");
        FileOutputStream os = new FileOutputStream(f);
        os.write('x');
        os.close();
        InputStream is = FileIOHelper.loadResource(dir.getAbsolutePath(), "conf.xml");
        assertNotNull(is);
        assertEquals('x', is.read());
        is.close();
        is = FileIOHelper.loadResource(null, "/org/eclipse/alf/security/sso/common/util/FileIOHelperTest.class");
        assertNotNull(is);
        is.close();
        assertNull(FileIOHelper.loadResource(dir.getAbsolutePath(), "missing.xml"));
        assertNull(FileIOHelper.loadResource(null, "nosuchscheme://host/missing.xml"));
        f.delete();
        dir.delete();
    }
}
