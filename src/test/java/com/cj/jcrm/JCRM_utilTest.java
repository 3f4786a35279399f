/*
 * The config lacks the host entries, and readConfig is expected to report that by returning the
 * "Could not get mailhost" message as its result rather than by throwing.
 */
package com.cj.jcrm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JCRM_utilTest
{
  @TempDir
  Path dir;

  @Test
  public void refusesConfigWithoutRequiredKey() throws Exception
  {
    Path config = dir.resolve( "jcrm.conf" );
    Files.write( config, ( "driver=org.h2.Driver\nurl=jdbc:h2:mem:util\ntable1=table1\n"
                           + "table2=table2\nuser1=support\npassword1=support\n" ).getBytes());
    Hashtable values = new Hashtable();
    assertEquals( "Could not get mailhost", JCRM_util.readConfig( config.toString(), values ));
  }
}
