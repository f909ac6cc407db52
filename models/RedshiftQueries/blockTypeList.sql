SELECT DISTINCT block_type
FROM blocks
ORDER BY block_type
