package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.AccessControlException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * The GatekeeperClassLoader, child of URLClassLoader, allows to load classes
 * from JAR files that are located inside given directory before falling back
 * to the parent, thread context and system classloaders.
 * Parent classloader can still load classes that are present in java libraries.
 */
public class GatekeeperClassLoader extends URLClassLoader {

    /*
     * Apache log4j instance
     */
    private static final Logger log = Logger.getLogger(GatekeeperClassLoader.class);

    /*
     * List of Java packages that must NOT be loaded by this classloader
     */
    private static final String[] blacklistedJavaPackages = {
        "java.lang",
        "javax.crypto",
        "org.bouncycastle",
        "org.eclipse.alf.security.sso.server.gatekeeper.filter",
        "javax.xml.namespace"
    };

    /*
     * List of classes from other packages 
     * that must NOT be loaded by this classloader
     */
    private static final String[] blacklistedJavaClassnames = {
        "org.eclipse.alf.security.sso.common.AbstractMessageBuilder",
        "org.eclipse.alf.security.sso.common.Constants",
        "org.eclipse.alf.security.sso.common.ExpirableMap",
        "org.eclipse.alf.security.sso.common.ExpirableMapNotifiableValue",
        "org.eclipse.alf.security.sso.common.ExtendedResult",
        "org.eclipse.alf.security.sso.common.Message",
        "org.eclipse.alf.security.sso.common.MessageBuilder",
        "org.eclipse.alf.security.sso.common.MessageProcessor",
        "org.eclipse.alf.security.sso.common.MessageVariablesProcessor",
        "org.eclipse.alf.security.sso.common.ObjectHolder",
        "org.eclipse.alf.security.sso.common.Pair",
        "org.eclipse.alf.security.sso.common.RPURI",
        "org.eclipse.alf.security.sso.common.SSOCommonExtendedResult",
        "org.eclipse.alf.security.sso.common.SSOConfigSecretDataCallback",
        "org.eclipse.alf.security.sso.common.SSOException",
        "org.eclipse.alf.security.sso.common.io.NullServletOutputStream",
        "org.eclipse.alf.security.sso.common.util.RewindableServletInputStream",
        "org.eclipse.alf.security.sso.common.util.AutoFileCloser",
        "org.eclipse.alf.security.sso.common.util.Base64",
        "org.eclipse.alf.security.sso.common.util.EscapeCharHelper",
        "org.eclipse.alf.security.sso.common.util.FileIOHelper",
        "org.eclipse.alf.security.sso.common.util.StringHelper",
        "org.eclipse.alf.security.sso.common.util.UIDGenerator"
    };

    /*
     * List of files that must NOT be loaded by this classloader. 
     */
    private static final String[] blacklistedFiles = {
        "bcprov-jdk13-132.jar",
        "bcprov-jdk15-137.jar",
        "bcprov-jdk15on-148.jar",
        "bcprov-jdk15on-149.jar",
        "bcprov-jdk15on-150.jar"
    };

    /*
     * List of allowed extensions for classpath
     */
    private static final String[] allowedClasspathExtensions = {
        ".jar",
        ".mar",
        ".properties"
    };

    /*
     * Maps files to list of resources present
     */
    private Map<String, Set<String>> jarResourceMap = new HashMap<String, Set<String>>();

    /*
     * Maps resources to list of files where resources are present
     */
    private Map<String, Set<String>> resourceJarMap = new HashMap<String, Set<String>>();

    /*
     * Generates map from resources to files using map from files to resources.
     */
    private static Map<String, Set<String>> generateResourceJarMap(Map<String, Set<String>> jarResourceMap) {
        // Inverts the file-to-entries map into entry-to-files. An entry found in several JARs
        // lists all of them; for example, "a/B.class" in x.jar and y.jar maps to {x.jar, y.jar}.
        // Files that failed to scan are not in the input, so they never appear here.
        Map<String, Set<String>> resourceJarMap = new HashMap<String, Set<String>>();
        for (String jar : jarResourceMap.keySet()) {
            Set<String> resourceSet = jarResourceMap.get(jar);
            for (String resource : resourceSet) {
                if (resourceJarMap.containsKey(resource)) {
                    Set<String> jarSet = resourceJarMap.get(resource);
                    jarSet.add(jar);
                } else {
                    Set<String> jarSet = new HashSet<String>();
                    jarSet.add(jar);
                    resourceJarMap.put(resource, jarSet);
                }
            }
        }
        return resourceJarMap;
    }

    /*
     * Returns a set of <zip entry name> strings for given JAR file, or null on error
     */
    private static Set<String> getJarResources(String jarFilename) {
        Set<String> jarResources = new HashSet<String>();
        ZipFile zipFile = null;
        try {
            // Every file that passed the extension filter is opened as a zip, ".properties" files
            // included. A plain properties file fails here with ZipException, so it stays on the
            // URL classpath but is left out of the resource maps.
            zipFile = new ZipFile(jarFilename);
            for (Enumeration<? extends ZipEntry> zipEntriesEnum = zipFile.entries(); zipEntriesEnum.hasMoreElements();) {
                ZipEntry zipEntry = zipEntriesEnum.nextElement();
                String zipEntryName = zipEntry.getName();
                jarResources.add(zipEntryName);
            }
        } catch (ZipException e) {
            String errorMessage = "Zip error while processing \"" + jarFilename + "\": " + e.getMessage();
            log.error(errorMessage);
            return null;
        } catch (IOException e) {
            String errorMessage = "I/O error while processing \"" + jarFilename + "\": " + e.getMessage();
            log.error(errorMessage);
            return null;
        } catch (IllegalStateException e) {
            String errorMessage = "File \"" + jarFilename + "\" already closed: " + e.getMessage();
            log.error(errorMessage);
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    String errorMessage = "Error clozing zip file: " + e.getMessage();
                    log.error(errorMessage, e);
                    // A return inside finally overrides the normal return below, so a failed close
                    // discards a set that was already read in full.
                    return null;
                }
            }
            zipFile = null;
        }
        return jarResources;
    }

    /**
     * Creates an instance of GatekeeperClassLoader and initializes it with contents of the directory given
     * @param parent Present parent classloader
     * @param libFolder Directory where to search JARs, etc.
     */
    public static GatekeeperClassLoader createClassLoader(File libFolder, ClassLoader parent) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Creating SSO classloader for directory \"" + libFolder + "\" with parent classloader \"" + parent + "\"");
        }
        List<URL> jarURLs = new ArrayList<URL>();
        Map<String, Set<String>> jarResourceMap = new HashMap<String, Set<String>>();
        Map<String, Set<String>> resourceJarMap = new HashMap<String, Set<String>>();

        // The directory itself goes first in the URL list. URLClassLoader searches URLs in order,
        // so loose classes and resources in it take precedence over the JARs inside it.
        jarURLs.add(libFolder.toURI().toURL());

        if (libFolder.isDirectory()) {
            // listFiles gives no guaranteed order, so when two JARs hold the same class, which one
            // wins is not fixed.
            File[] libFiles = libFolder.listFiles();

            for (int i = 0; i < libFiles.length; i++) {
                // The match is case-insensitive. No name can end in two of the listed suffixes, so
                // each file is added at most once.
                for (int j = 0; j < allowedClasspathExtensions.length; j++) {
                    String currentFilename = libFiles[i].getName();
                    if (currentFilename.toLowerCase().endsWith(allowedClasspathExtensions[j])) {
                        // The bare lowercased name is matched, so "BCPROV-JDK15ON-150.JAR" is
                        // skipped as well. Provider JARs with names not in the list are still
                        // added.
                        if (isBlacklistedFile(currentFilename.toLowerCase())) {
                            //File is in blacklist, skipping...
                        } else {
                            jarURLs.add(libFiles[i].toURI().toURL());
                            // The map key is the normalized absolute path, not the URL. The same
                            // string is what getJarResources opens.
                            String fullFilename = libFolder.getAbsolutePath() + "/" + currentFilename;
                            fullFilename = GatekeeperFilterLoaderHelper.normalizePath(fullFilename);
                            if (log.isDebugEnabled()) {
                                log.debug("Added to classpath: " + currentFilename);
                            }
                            Set<String> jarResources = getJarResources(fullFilename);
                            if (jarResources != null) {
                                jarResourceMap.put(fullFilename, jarResources);
                                if (log.isTraceEnabled()) {
                                    for (String jarResource : jarResources) {
                                        log.trace("Added to classpath: " + currentFilename + ":" + jarResource);
                                    }
                                }
                            }
                        } //not in blacklist
                    } //currentFilename ends with allowedClasspathExtensions[j]
                }
            }
        }

        // Replaces the empty map allocated above.
        resourceJarMap = generateResourceJarMap(jarResourceMap);
        URL[] urls = new URL[jarURLs.size()];
        for (int i = 0; i < jarURLs.size(); i++) {
            urls[i] = jarURLs.get(i);
        }
        return new GatekeeperClassLoader(urls, parent, jarResourceMap, resourceJarMap);
    }

    /**
     * Constructs the GatekeeperClassLoader
     * @param urls List of URLs
     */
    private GatekeeperClassLoader(URL[] urls) {
        // With no parent argument, URLClassLoader uses the system classloader as parent.
        super(urls);
    }

    /**
     * Constructs the GatekeeperClassLoader
     * @param urls List of URLs
     * @param parent Present parent classloader
     */
    private GatekeeperClassLoader(URL[] urls, ClassLoader parent,
            Map<String, Set<String>> jarResourceMap,
            Map<String, Set<String>> resourceJarMap) {
        super(urls, parent);
        this.jarResourceMap = jarResourceMap;
        this.resourceJarMap = resourceJarMap;
    }

    /**
     * Adds given URL to classpath
     * @see java.net.URLClassLoader#addURL(java.net.URL)
     */
    @Override
    public void addURL(URL url) {
        // Widened from protected to public so callers can extend the classpath after creation.
        // URLs added later are searched after the initial ones.
        super.addURL(url);
    }

    /**
     * Returns a resource - uses parent classloader
     * @param name Name of the resource
     */
    @Override
    public URL getResource(String name) {
        // Child-first: this loader's own URLs are searched before the parent, the reverse of the
        // ClassLoader default. With no parent, the system classloader is the fallback.
        URL url = findResource(name);
        if (url == null) {
            if (getParent() != null) {
                url = getParent().getResource(name);
            } else {
                url = getSystemClassLoader().getResource(name);
            }
        }
        return url;
    }

    /**
     * Checks if a class is in the list of blacklisted Java packages or classes
     * @param classname classname.
     * @return true if class needs to be loaded by parent classloader, otherwise false.
     */
    private static boolean isBlacklistedClass(String classname) {
        // Plain prefix match without a trailing dot. "java.lang" therefore covers
        // "java.lang.reflect.Method" and any name that starts with that text.
        for (int i = 0; i < blacklistedJavaPackages.length; i++) {
            if (classname.startsWith(blacklistedJavaPackages[i])) {
                return true;
            }
        }

        // Exact match only. A nested class such as "...Pair$Entry" is not covered by this list.
        for (int i = 0; i < blacklistedJavaClassnames.length; i++) {
            if (classname.equals(blacklistedJavaClassnames[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Goes through list of blacklisted file names and checks if filename is equal to any of these.
     * @param filename Name of file to be scanned.
     * @return true if blacklisted, false otherwise
     */
    private static boolean isBlacklistedFile(String filename) {
        for (int i = 0; i < blacklistedFiles.length; i++) {
            // Only bare file names are compared. The caller lowercases the name first, so the
            // comparison behaves the same on case-sensitive and case-insensitive platforms.
            File jarfile1 = new File(filename);
            File jarfile2 = new File(blacklistedFiles[i]);
            if (jarfile1.compareTo(jarfile2) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the current value of thread context classloader
     */
    public static ClassLoader getTCL() {
        // Run as a privileged action so the lookup works under a security manager. Any failure
        // yields null, and loadClass then skips the context-loader step.
        ClassLoader threadContextClassLoader = null;
        try {
            threadContextClassLoader =
                    (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {

                        public Object run() {
                            return Thread.currentThread().getContextClassLoader();
                        }
                    });
        } catch (Throwable t) {
        }
        return threadContextClassLoader;
    }

    /**
     * Loads the class into the JVM.
     * @param classname Class name
     * @return Class instance
     * @throws ClassNotFoundException If class is not in the list of blacklisted
     * packages/classes and was not found by parent.
     * @throws AccessControlException If class is in the list of blacklisted
     * packages/classes and was not found by parent.
     * @see java.lang.ClassLoader#loadClass(java.lang.String)
     */
    @Override
    public Class loadClass(String classname) throws ClassNotFoundException {
        return loadClass(classname, false);
    }

    /**
     * Loads the class into the JVM.
     * @param classname Class name
     * @return Class instance
     * @throws ClassNotFoundException If class is not in the list of blacklisted
     * packages/classes and was not found by parent.
     * @throws AccessControlException If class is in the list of blacklisted
     * packages/classes and was not found by parent.
     * @see java.lang.ClassLoader#loadClass(java.lang.String)
     */
    @Override
    protected Class loadClass(String classname, boolean resolveClass) throws ClassNotFoundException, AccessControlException {
        // Search order: own URLs (skipped for blacklisted names), then parent, thread context
        // loader, system loader, and finally Class.forName. Blacklisted names always come from
        // another loader, so types shared with the host keep a single identity.
        boolean isBlacklisted;

        Class foundClass = null;

        isBlacklisted = isBlacklistedClass(classname);
        if (!isBlacklisted) {
            if (log.isTraceEnabled()) {
                log.trace(classname + ": loading from current classloader: " + this.toString());
            }
            // Checked first because defining the same name twice in one loader throws
            // LinkageError.
            synchronized (this) {
            foundClass = findLoadedClass(classname);
            if (foundClass == null) {
                try {
                    // Not-found and access errors are swallowed so the search can continue.
                    // Linkage errors such as ClassFormatError still propagate.
                    foundClass = findClass(classname);
                } catch (ClassNotFoundException e) {
                } catch (AccessControlException e) {
                }
                if (log.isTraceEnabled()) {
                    if (foundClass != null) {
                        log.trace(classname + " found in current classloader");
                    } else {
                        log.trace(classname + " not found in current classloader");
                    }
                }
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(classname + " found in current classloader (already loaded)");
                }
            }
            }
        } else {
            if (log.isTraceEnabled()) {
                log.trace(classname + " is blacklisted. Will try to load from alternative classloaders");
            }
        }

        //
        //Try to load from other classloader (if not done yet)
        //
        ClassLoader parentClassLoader = getParent();
        if (foundClass == null) {
            // The identity checks keep the same loader from being asked twice and stop this loader
            // from being re-entered.
            if ((parentClassLoader != null) && (parentClassLoader != this)) {
                if (log.isTraceEnabled()) {
                    log.trace(classname + ": loading from the parent classloader: " + parentClassLoader.toString());
                }
                try {
                    foundClass = parentClassLoader.loadClass(classname);
                } catch (ClassNotFoundException e) {
                } catch (AccessControlException e) {
                }
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(classname + ": parent classloader not present. Will try to load from alternative classloaders");
                }
            }
        }

        ClassLoader threadContextClassLoader = getTCL();
        if (foundClass == null) {
            // Skipped when the context loader is this loader, because calling it would re-enter
            // this method. Also skipped when it is the parent, which was already tried.
            if ((threadContextClassLoader != null) && (threadContextClassLoader != this) && (threadContextClassLoader != parentClassLoader)) {
                if (log.isTraceEnabled()) {
                    log.trace(classname + ": loading from the thread context classloader: " + threadContextClassLoader.toString());
                }
                try {
                    foundClass = threadContextClassLoader.loadClass(classname);
                } catch (ClassNotFoundException e) {
                } catch (AccessControlException e) {
                }
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(classname + ": thread context classloader not present. Will try to load from alternative classloaders");
                }
            }
        }

        ClassLoader systemClassLoader = getSystemClassLoader();
        if (foundClass == null) {
            // Skipped for any loader already tried above.
            if ((systemClassLoader != null) && (systemClassLoader != this) && (systemClassLoader != parentClassLoader) && (systemClassLoader != threadContextClassLoader)) {
                if (log.isTraceEnabled()) {
                    log.trace(classname + ": loading from the system classloader: " + systemClassLoader.toString());
                }
                try {
                    foundClass = systemClassLoader.loadClass(classname);
                } catch (ClassNotFoundException e) {
                } catch (AccessControlException e) {
                }
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(classname + ": system classloader not present. Will try Class.forName");
                }
            }
        }

        if (foundClass == null) {
            // Uses the loader that defined GatekeeperClassLoader. Class.forName throws
            // ClassNotFoundException itself when nothing is found, and it does so for blacklisted
            // names too.
            foundClass = Class.forName(classname);
            if (foundClass == null) {
                if (isBlacklisted) {
                    throw new AccessControlException("Class " + classname + " is in a blacklisted package.");
                } else {
                    throw new ClassNotFoundException("Class " + classname + " not found.");
                }
            }
        }

        // Links whichever class was found, whatever loader defined it.
        if (resolveClass) {
            resolveClass(foundClass);
            if (log.isTraceEnabled()) {
                log.trace(classname + " linked");
            }
        }
        return foundClass;
    }
}
