package com.torvaren.updatingfire.database.model.column;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data type to manipulate decimal values.
 *
 */
public final class DecimalColumn extends NumberColumn {

	private BigDecimal maxValue;

	private BigDecimal minValue;

	/**
	 * Constructor.
	 *
	 * @param name - name
	 * @param type - type
	 * @param index - index
	 */
	public DecimalColumn(String name, int type, int index) {

		super(name, type, index);

		updateMinMaxValues();
	}

	/**
	 * {@inheritDoc}
	 */
	public void to(PreparedStatement s, String string) throws SQLException {
		
		if (NULL.equals(string)) { // NULL value

			s.setNull(index, type);

		} else {

			BigDecimal big = new BigDecimal(string);
			
			if (big.compareTo(maxValue) == 1) {

				big = isNullable() ? null : new BigDecimal(0);

			} else if (big.compareTo(minValue) == -1) {

				big = isNullable() ? null : new BigDecimal(0);

			}

			s.setBigDecimal(index, big);
		}

	}

	public String from(ResultSet rs) throws SQLException {

		BigDecimal big = rs.getBigDecimal(index);

		if (big == null)
			return NULL;

		return big.stripTrailingZeros().toPlainString();	
	}


	/**
	 * Set a new size of the column.
	 *
	 * @param size - size
	 */
	@Override
	public void setSize(int size) {

		super.setSize(size);

		updateMinMaxValues();
	}

	/**
	 * Set a new scale of the column.
	 *
	 * @param scale - scale
	 */
	@Override
	public void setScale(int scale) {

		super.setScale(scale);

		updateMinMaxValues();
	}

	/**
	 * Updates min and max values for a numeric type.
	 */
	private void updateMinMaxValues() {

		maxValue = getSize() > 9 ?	new BigDecimal(Long.MAX_VALUE).scaleByPowerOfTen(-getScale()) :
									new BigDecimal(Integer.MAX_VALUE).scaleByPowerOfTen(-getScale());

		minValue = getSize() > 9 ? new BigDecimal(Long.MIN_VALUE).scaleByPowerOfTen(-getScale()) :
								   new BigDecimal(Integer.MIN_VALUE).scaleByPowerOfTen(-getScale());
	}
}
