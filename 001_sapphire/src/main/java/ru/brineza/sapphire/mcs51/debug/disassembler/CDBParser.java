/*
 * Reads a CDB debug file line by line and dispatches on each line's first letter. S and F lines
 * record the address space of each named variable or function. L lines are collected and then
 * indexed after reading: global symbols map a lowercased address to a name, and C-line records map
 * a lowercased address to a source line and a file. Callers query the result through the getters,
 * through a reverse lookup from file and line to an address, and through getAddrSpaceForVariable.
 * The maps and the record list are never cleared, so repeated parse calls add to earlier results.
 */
package ru.brineza.sapphire.mcs51.debug.disassembler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CDBParser
{

	/**
	 * Parses a symbol line split on '$'. For example, "S:G$count$0_0$0({1}SC:U),E,0,0" gives scope
	 * GLOBAL, name "count", level "0_0", block "0" and address space "E".
	 */
	private class SymbolRecord
	{

		private enum Scope
		{
			GLOBAL, FILE, LOCAL
		};

		private final Scope scope;
		private final String name;
		private final String level;
		private final String block;
		private final String addrspace;

		private SymbolRecord(String line)
		{
			String[] split = line.split("\\$");
			String scopes = split[0].split(":")[1];
			switch (scopes.substring(0, 1))
			{
				case "G":
					scope = Scope.GLOBAL;
					break;
				case "F":
					scope = Scope.FILE;
					break;
				case "L":
					scope = Scope.LOCAL;
					break;
				default:
					throw new UnsupportedOperationException("CDB file analyse error");
			}
			name = split[1];
			level = split[2];
			String blockInfo = split[3];
			// Each of the two trailing numbers may be only one digit, optionally negative.
			Pattern pat = Pattern.compile("(\\d+)\\(\\{\\d+\\}(\\p{Alpha}{2}).*?\\:[US]\\),(\\p{Alpha}),-?\\d,-?\\d.*");
			Matcher mat = pat.matcher(blockInfo);
			// The result of find() is not checked; if the block info does not match, group()
			// throws IllegalStateException.
			mat.find();
			block = mat.group(1);
			addrspace = mat.group(3);
		}
	}

	private class TypeRecord
	{
		private final String fileName;

		private TypeRecord(String line)
		{
			// Keeps the text between the first and second ':' and cuts it at the first '$'; the
			// leading letter is dropped, so "T:Fmain$pair..." gives "main".
			String main = line.split(":")[1];
			String[] split = main.split("\\$");
			fileName = split[0].substring(1);
		}
	}

	private class FunctionRecord
	{

		private enum Scope
		{
			GLOBAL, FILE, LOCAL
		};

		private final Scope scope;
		private final String name;
		private final String level;
		private final String block;
		private final String addrspace;

		private FunctionRecord(String line)
		{
			// The type info holds a ':' too ("({2}DF,SV:S)"), so only the first one is split on.
			String main = line.split(":", 2)[1];
			// For example, "F:G$main$0_0$0({2}DF,SV:S),C,0,0,0,0,0" splits into "G", "main", "0_0"
			// and the block info.
			String[] split = main.split("\\$");
			// The first letter picks the scope: "G", or "F" plus the file name for a static
			// function. Any other tag throws.
			switch (split[0].substring(0, 1))
			{
				case "G":
					scope = Scope.GLOBAL;
					break;
				case "F":
					scope = Scope.FILE;
					break;
				default:
					throw new UnsupportedOperationException("CDB file analyse error");
			}
			name = split[1];
			level = split[2];
			String blockInfo = split[3];
			// Group 3 is the letter after "),", the function's address space (C for code).
			Pattern pat = Pattern.compile("(.*?)\\((.*)\\),(.*),(.*),(.*),(.*),(.*),(.*)");
			Matcher mat = pat.matcher(blockInfo);
			mat.find();
			block = mat.group(1);
			addrspace = mat.group(3);

		}
	}

	private class ModuleRecord
	{

		private final String moduleName;

		private ModuleRecord(String line)
		{
			String[] split = line.split(":");
			moduleName = split[1];
		}

	}

	/**
	 * Maps the one-letter address-space codes of symbol records to names.
	 */
	public enum ADDR_SPACE
	{
		EXTERNAL_STACK("A"), INTERNAL_STACK("B"), CODE("C"), CODE_STATIC("D"), INTERNAL_RAM_LOWER_128("E"), EXTERNAL_RAM(
				"F"), INTERNAL_RAM("G"), BIT_ADDRESSABLE("H"), SFR("I"), SBIT("J"), REGISTER("R"), FUNCTION_OR_UNDEFINED(
						"Z");

		private final String symbol;

		private ADDR_SPACE(String symbol)
		{
			this.symbol = symbol;
		}

		public static ADDR_SPACE fromString(String symbol)
		{
			for (ADDR_SPACE candidate : values())
			{
				// The match ignores case, so "e" gives INTERNAL_RAM_LOWER_128; an unknown letter
				// gives null.
				if (candidate.symbol.equalsIgnoreCase(symbol))
				{
					return candidate;
				}
			}
			return null;
		}
	}

	private class LinkerRecord
	{
		public enum Scope
		{
			GLOBAL, FILE, LOCAL, END_ADRESS, ASM, C
		};

		private final Scope scope;
		private final String fileName;
		private final String name;
		private final String level;
		private final String block;
		private final String line;
		private final String endAddress;
		private final String address;

		/**
		 * The text after the second ':' is the address. "L:G$main$0_0$0:0123" gives a GLOBAL
		 * record at "0123". "L:C$main.c$12$0_0$0:0045" gives a C record for file "main.c", line
		 * "12", with "0045" kept as endAddress.
		 */
		private LinkerRecord(String line)
		{
			String[] basicSplit = line.split(":");
			String main = basicSplit[1];
			String[] split = main.split("\\$");
			// A static function's end address (XF<file>) is read like a global one's (XG).
			switch (split[0].startsWith("XF") ? "XG" : split[0])
			{
				case "C":
					scope = Scope.C;
					fileName = split[1];
					name = null;
					level = split[3];
					block = split[4];
					this.line = split[2];
					endAddress = basicSplit[2];
					address = null;
					return;
				case "A":
					scope = Scope.ASM;
					fileName = split[1];
					name = null;
					level = null;
					block = null;
					this.line = split[2];
					endAddress = basicSplit[2];
					address = null;
					return;
				case "G":
					scope = Scope.GLOBAL;
					fileName = null;
					name = split[1];
					level = split[2];
					block = split[3];
					this.line = null;
					endAddress = null;
					address = basicSplit[2];
					return;
				case "XG":
					scope = Scope.END_ADRESS;
					fileName = null;
					name = split[1];
					level = split[2];
					block = split[3];
					this.line = null;
					endAddress = null;
					address = basicSplit[2];
					return;
			}
			if (split[0].startsWith("F"))
			{
				scope = Scope.FILE;
				fileName = null;
				name = split[1];
				level = split[2];
				block = split[3];
				this.line = null;
				endAddress = null;
				address = basicSplit[2];
				return;
			}
			else if (split[0].startsWith("L"))
			{
				fileName = null;
				scope = Scope.LOCAL;
				name = split[1];
				level = split[2];
				block = split[3];
				this.line = null;
				endAddress = null;
				address = basicSplit[2];
				return;
			}
			else
			{
				throw new UnsupportedOperationException("CDB file analyse error: " + split[0]);
			}
		}
	}

	/**
	 * Holds only L records, and keeps them across parse calls.
	 */
	private List<LinkerRecord> records = new ArrayList<>();

	private Map<String, String> addressedSymbols = new HashMap<>();
	private Map<String, String> addressInSourceFile = new HashMap<>();
	private Map<String, String> addressInSourceCode = new HashMap<>();
	private Map<String, ADDR_SPACE> addressSpaceOfVariable = new HashMap<>();

	public void parse(File file)
	{
		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			br.lines().forEach(line ->
			{
				// An empty line throws StringIndexOutOfBoundsException. S and F lines give the
				// address space of a variable or function, L lines are kept; M, T and other lines
				// are ignored.
				String start = line.substring(0, 1);
				switch (start)
				{
					case "S":
						SymbolRecord symbol = new SymbolRecord(line);
						ADDR_SPACE space = ADDR_SPACE.fromString(symbol.addrspace);
						// Names carry no scope, so a local and a global with the same name share
						// one key and the later line wins. A letter that fromString does not know
						// stores null.
						addressSpaceOfVariable.put(symbol.name, space);
						break;
					case "F":
						FunctionRecord function = new FunctionRecord(line);
						addressSpaceOfVariable.put(function.name, ADDR_SPACE.fromString(function.addrspace));
						break;
					case "M":
						break;
					case "T":
						break;
					case "L":
						LinkerRecord linker = new LinkerRecord(line);
						records.add(linker);
						break;
				}
			});
		}
		catch (IOException ioe)
		{
			// This covers opening and closing the file. A read error inside lines() arrives as
			// UncheckedIOException and is not caught here.
			System.out.print(ioe.getMessage());
		}

		for (CDBParser.LinkerRecord record : this.records)
		{
			if (record.scope == CDBParser.LinkerRecord.Scope.GLOBAL)
			{
				// When two global records share an address, the later name replaces the earlier
				// one. Lowercasing makes "0A1F" and "0a1f" one key.
				getAddressedSymbols().put(record.address.toLowerCase(), record.name);
			}
			else if (record.scope == CDBParser.LinkerRecord.Scope.C)
			{
				// Both maps get the same key, so each C address has a line and a file. Several
				// records at one address leave the last one.
				getAddressInSourceCode().put(record.endAddress.toLowerCase(), record.line);
				getAddressInSourceFile().put(record.endAddress.toLowerCase(), record.fileName);
			}
		}
	}

	public Map<String, String> getAddressedSymbols()
	{
		return addressedSymbols;
	}

	public Map<String, String> getAddressInSourceCode()
	{
		return addressInSourceCode;
	}

	public Map<String, String> getAddressInSourceFile()
	{
		return addressInSourceFile;
	}

	/**
	 * We must find address in all C modules that matches file and line.
	 */
	public Optional<String> getAddressAssociatedWithLineInC(String file, String line)
	{
		// File and line are compared as exact, case-sensitive strings, so "012" does not match
		// "12". When several addresses match, findAny over the HashMap gives no defined pick.
		return addressInSourceFile.entrySet().stream()
				.filter(entry -> entry.getValue().equals(file))
				.filter(entry -> {
					// The getters return the maps themselves, so a caller can remove a key from
					// one map only; the null check covers that case.
					if (addressInSourceCode.get(entry.getKey()) == null) {
						return false;
					} else {
						return addressInSourceCode.get(entry.getKey()).equals(line);
					}
				})
				.map(entry -> entry.getKey())
				.findAny();
	}

	public ADDR_SPACE getAddrSpaceForVariable(String variable)
	{
		// Returns null both for names never seen and for names whose address-space letter was not
		// recognised.
		return addressSpaceOfVariable.get(variable);
	}
}
